// Stand-in for Bukkit's org.bukkit.entity.LivingEntity: only the members W calls.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
}
