// Stand-in for Bukkit's org.bukkit.entity.ArmorStand: only the members W calls.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
}
