// Stand-in for Bukkit's org.bukkit.Material: only the members W calls.
package org.bukkit;

import java.util.Locale;
import org.bukkit.block.BlockType;

public enum Material {
    // Flags: B block, I item, S solid, X interactable (right-click does something), 1 does not stack.
    AIR("B"),
    STONE("BIS"),
    BEDROCK("BIS"),
    WATER("B"),
    LAVA("B"),
    FIRE("B"),
    SOUL_FIRE("B"),
    MAGMA_BLOCK("BIS"),
    CACTUS("BIS"),
    CAMPFIRE("BISX"),
    SOUL_CAMPFIRE("BISX"),
    SWEET_BERRY_BUSH("BX"),
    POWDER_SNOW("B"),
    FARMLAND("BIS"),
    TURTLE_EGG("BIS"),
    TRIPWIRE("B"),
    LEVER("BIX"),
    BELL("BISX"),
    CHEST("BISX"),
    CRAFTING_TABLE("BISX"),
    CARTOGRAPHY_TABLE("BISX"),
    ENCHANTING_TABLE("BISX"),
    ENDER_CHEST("BISX"),
    GRINDSTONE("BISX"),
    LOOM("BISX"),
    SMITHING_TABLE("BISX"),
    STONECUTTER("BISX"),
    RESPAWN_ANCHOR("BISX"),
    OAK_PRESSURE_PLATE("BI"),
    OAK_DOOR("BISX"),
    OAK_TRAPDOOR("BISX"),
    OAK_FENCE_GATE("BISX"),
    OAK_BUTTON("BIX"),
    RED_BED("BISX"),
    GOLDEN_SHOVEL("I1"),
    MACE("I1"),
    DIAMOND_CHESTPLATE("I1"),
    NETHERITE_CHESTPLATE("I1"),
    NETHER_STAR("I"),
    CHORUS_FRUIT("I");

    private final String flags;

    Material(String flags) {
        this.flags = flags;
    }

    /** The material named, ignoring case and a {@code minecraft:} prefix; null if none. */
    public static Material matchMaterial(String name) {
        // Only a minecraft: prefix and spaces are handled here; Bukkit's matchMaterial also turns
        // whitespace runs into underscores and drops other non-word characters.
        String n = name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replace(' ', '_');
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isAir() { return this == AIR; }
    public boolean isItem() { return flags.contains("I"); }
    public boolean isSolid() { return flags.contains("S"); }
    public int getMaxStackSize() { return flags.contains("1") ? 1 : 64; }

    /**
     * Gives a BlockType even for item-only materials such as MACE, unlike Bukkit, whose
     * asBlockType gives null for a non-block.
     */
    public BlockType asBlockType() {
        return () -> flags.contains("X");
    }

    public String translationKey() {
        return (flags.contains("B") ? "block" : "item") + ".minecraft." + name().toLowerCase(Locale.ROOT);
    }
}
