// Stand-in for Bukkit's org.bukkit.WorldBorder: only the members W calls.
package org.bukkit;

public interface WorldBorder {
    double getSize();
}
