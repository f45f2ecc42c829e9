// Stand-in for the PlaceholderAPI plug-in: holds the registered expansions by identifier.
package dev.torrivan.w.standin.plugins;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/** Loaded as "PlaceholderAPI"; {@code PlaceholderAPI.setPlaceholders} resolves through these expansions. */
public class PlaceholderApiStandin extends JavaPlugin {

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    /** The enabled stand-in, or null. */
    public static PlaceholderApiStandin running() {
        var pm = Bukkit.getServer().getPluginManager();
        return pm.isPluginEnabled("PlaceholderAPI")
                && pm.getPlugin("PlaceholderAPI") instanceof PlaceholderApiStandin p ? p : null;
    }

    public Map<String, PlaceholderExpansion> expansions() {
        return expansions;
    }

    @Override
    public void onDisable() {
        expansions.clear();
    }
}
