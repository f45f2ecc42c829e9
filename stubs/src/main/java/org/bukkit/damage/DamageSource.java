// Stand-in for Bukkit's org.bukkit.damage.DamageSource: only the members W calls.
package org.bukkit.damage;

import org.bukkit.entity.Entity;

public interface DamageSource {

    /** Who is behind the damage, such as a projectile's shooter; null when nobody is. */
    Entity getCausingEntity();
}
