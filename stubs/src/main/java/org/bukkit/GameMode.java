// Stand-in for Bukkit's org.bukkit.GameMode: only the members W calls.
package org.bukkit;

import java.util.Locale;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public String translationKey() {
        return "gameMode." + name().toLowerCase(Locale.ROOT);
    }
}
