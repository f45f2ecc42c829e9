// Stand-in for Bukkit's org.bukkit.projectiles.ProjectileSource: only the members W calls.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
