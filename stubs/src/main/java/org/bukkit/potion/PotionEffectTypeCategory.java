// Stand-in for Bukkit's org.bukkit.potion.PotionEffectTypeCategory: only the members W calls.
package org.bukkit.potion;

public enum PotionEffectTypeCategory {
    BENEFICIAL, HARMFUL, NEUTRAL
}
