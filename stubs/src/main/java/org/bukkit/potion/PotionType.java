// Stand-in for Bukkit's org.bukkit.potion.PotionType: only the members W calls.
package org.bukkit.potion;

import java.util.List;

public enum PotionType {
    POISON(PotionEffectType.POISON), REGENERATION(PotionEffectType.REGENERATION);

    private final PotionEffectType effect;

    PotionType(PotionEffectType effect) {
        this.effect = effect;
    }

    public List<PotionEffect> getPotionEffects() {
        return List.of(new PotionEffect(effect, 900, 0));
    }
}
