// Stand-in for Bukkit's org.bukkit.entity.ThrownPotion: only the members W calls.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.potion.PotionEffect;

public interface ThrownPotion extends Projectile {
    Collection<PotionEffect> getEffects();
}
