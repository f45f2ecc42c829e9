// Stand-in for Bukkit's org.bukkit.Statistic: only the members W calls.
package org.bukkit;

public enum Statistic {
    /** Ticks played. */
    PLAY_ONE_MINUTE
}
