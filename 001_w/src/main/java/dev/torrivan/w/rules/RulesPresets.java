/*
 * Holds three built-in rule packs as complete RulesConfig values keyed by lowercase name. They are
 * built with the canonical constructor when the class initializes, so the DeathPenalty and
 * Lifesteal checks run on each preset then. get normalises the name to lowercase and looks it up.
 * names() returns a separate fixed list, so a new preset has to be added both to PRESETS and to
 * that list.
 */
package dev.torrivan.w.rules;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Built-in preset packs. Each is a complete config, not a partial overlay: a preset replaces the whole
 * rules section when applied.
 */
public final class RulesPresets {

    /**
     * Only static lookups are offered, so no instances are needed.
     */
    private RulesPresets() {
    }

    /**
     * The same ten commands that RulesConfig.DEFAULTS blocks.
     */
    private static final List<String> DEFAULT_BLOCKED =
            List.of("spawn", "home", "homes", "tpa", "tpahere", "tpaccept", "warp", "warps", "rtp", "back");

    /**
     * Map.of throws on a duplicate key at class initialization and gives no iteration order, which
     * is why names() keeps its own ordered list. Every preset passes the heart check; for example,
     * lifesteal's 0 <= 10 <= 20. economy-smp's DeathPenalty takes 5 percent of a player's money,
     * capped at 250.
     */
    private static final Map<String, RulesConfig> PRESETS = Map.of(
            // PvP by choice, items kept on death, entity caps and spawn protection.
            "cozy", new RulesConfig(
                    new RulesConfig.Pvp(RulesConfig.PvpMode.CHOICE, false, 30),
                    new RulesConfig.KeepInventory(RulesConfig.KeepMode.ITEMS),
                    new RulesConfig.DeathPenalty(0, "0"),
                    new RulesConfig.CombatTag(false, 15, false, false, false, false, DEFAULT_BLOCKED, false, true),
                    new RulesConfig.Lifesteal(false, 10, 1, 20, 1, false, RulesConfig.EliminationMode.SPECTATOR, true),
                    new RulesConfig.Bans(false, true, true, false, false, false, false),
                    new RulesConfig.Caps(80, 16),
                    new RulesConfig.JoinMessages(true,
                            "<green>+</green> <white><player></white>",
                            "<gold>Welcome <white><player></white> to our Cozy SMP!</gold>",
                            "<red>-</red> <gray><player></gray>"),
                    new RulesConfig.SpawnProtection(24)),
            // PvP on, equipment kept, a share of money lost on death, combat-loggers killed.
            "economy-smp", new RulesConfig(
                    new RulesConfig.Pvp(RulesConfig.PvpMode.ON, true, 30),
                    new RulesConfig.KeepInventory(RulesConfig.KeepMode.EQUIPMENT),
                    new RulesConfig.DeathPenalty(5, "250"),
                    new RulesConfig.CombatTag(true, 15, true, false, false, false, DEFAULT_BLOCKED, false, true),
                    new RulesConfig.Lifesteal(false, 10, 1, 20, 1, false, RulesConfig.EliminationMode.SPECTATOR, true),
                    new RulesConfig.Bans(false, true, true, false, false, false, false),
                    new RulesConfig.Caps(60, 12),
                    new RulesConfig.JoinMessages(true,
                            "<green>+</green> <white><player></white>",
                            "<gold>Welcome <white><player></white>!</gold>",
                            "<red>-</red> <gray><player></gray>"),
                    new RulesConfig.SpawnProtection(16)),
            // Lifesteal on with elimination at 0 hearts, combat tag blocking ender pearls, elytra and
            // chorus fruit, and the Mace banned.
            "lifesteal", new RulesConfig(
                    new RulesConfig.Pvp(RulesConfig.PvpMode.ON, true, 30),
                    new RulesConfig.KeepInventory(RulesConfig.KeepMode.VANILLA),
                    new RulesConfig.DeathPenalty(0, "0"),
                    new RulesConfig.CombatTag(true, 20, true, true, true, true, DEFAULT_BLOCKED, false, true),
                    new RulesConfig.Lifesteal(true, 10, 0, 20, 1, false, RulesConfig.EliminationMode.SPECTATOR, true),
                    new RulesConfig.Bans(true, true, true, false, false, false, false),
                    new RulesConfig.Caps(50, 10),
                    new RulesConfig.JoinMessages(true,
                            "<green>+</green> <white><player></white>",
                            "<red>Welcome <white><player></white> to Lifesteal SMP — guard your hearts!</red>",
                            "<red>-</red> <gray><player></gray>"),
                    new RulesConfig.SpawnProtection(16)));

    /** Looks up a preset by name, ignoring case. */
    public static Optional<RulesConfig> get(String name) {
        // A null name gives an empty Optional rather than throwing. "Cozy" and "COZY" both find
        // "cozy", and an unknown name also gives empty. Locale.ROOT keeps lowercasing from
        // changing with the server's default locale.
        return name == null ? Optional.empty() : Optional.ofNullable(PRESETS.get(name.toLowerCase(Locale.ROOT)));
    }

    public static List<String> names() {
        // Same order as the map's declaration.
        return List.of("cozy", "economy-smp", "lifesteal");
    }
}
