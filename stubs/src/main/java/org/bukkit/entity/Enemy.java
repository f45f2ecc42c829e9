// Stand-in for Bukkit's org.bukkit.entity.Enemy: only the members W calls.
package org.bukkit.entity;

public interface Enemy extends LivingEntity {
}
