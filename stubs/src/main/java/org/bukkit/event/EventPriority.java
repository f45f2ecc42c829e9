// Stand-in for Bukkit's org.bukkit.event.EventPriority: only the members W calls.
package org.bukkit.event;

/** Handlers run in the order of these constants. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
