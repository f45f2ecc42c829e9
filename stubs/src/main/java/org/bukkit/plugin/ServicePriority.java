// Stand-in for Bukkit's org.bukkit.plugin.ServicePriority: only the members W calls.
package org.bukkit.plugin;

public enum ServicePriority {
    Normal
}
