// Stand-in for Bukkit's org.bukkit.potion.PotionEffect: only the members W calls.
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;

    /** The stand-in keeps only the type. */
    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this.type = type;
    }

    public PotionEffectType getType() { return type; }
}
