// Stand-in for Bukkit's org.bukkit.entity.Tameable: only the members W calls.
package org.bukkit.entity;

import java.util.UUID;

public interface Tameable extends LivingEntity {
    UUID getOwnerUniqueId();
}
