// Stand-in for Bukkit's org.bukkit.GameRules: only the members W calls.
package org.bukkit;

public final class GameRules {
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>(false);

    private GameRules() {
    }
}
