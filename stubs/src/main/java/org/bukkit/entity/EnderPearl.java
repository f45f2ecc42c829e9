// Stand-in for Bukkit's org.bukkit.entity.EnderPearl: only the members W calls.
package org.bukkit.entity;

public interface EnderPearl extends Projectile {
}
