// Stand-in for Bukkit's org.bukkit.potion.PotionEffectType: only the members W calls.
package org.bukkit.potion;

public final class PotionEffectType {
    /**
     * Only two effect types exist here, unlike Bukkit's full registry.
     */
    public static final PotionEffectType POISON = new PotionEffectType("poison", PotionEffectTypeCategory.HARMFUL);
    public static final PotionEffectType REGENERATION = new PotionEffectType("regeneration", PotionEffectTypeCategory.BENEFICIAL);

    public enum Category { BENEFICIAL, HARMFUL, NEUTRAL }

    private final String name;
    private final PotionEffectTypeCategory category;

    private PotionEffectType(String name, PotionEffectTypeCategory category) {
        this.name = name;
        this.category = category;
    }

    public PotionEffectTypeCategory getCategory() { return category; }
    public Category getEffectCategory() { return Category.valueOf(category.name()); }
    @Override public String toString() { return name; }
}
