// Stand-in for the squaremap plug-in: is squaremap's API, with a map of every world and its layers in memory.
package dev.torrivan.w.standin.plugins;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

import xyz.jpenilla.squaremap.api.MapWorld;

/** Loaded as "squaremap"; {@code SquaremapProvider.get()} answers with it. */
public class SquaremapStandin extends JavaPlugin {

    private final Map<String, MapWorld> worlds = new ConcurrentHashMap<>();

    /** The loaded stand-in, or null. */
    public static SquaremapStandin running() {
        return Bukkit.getServer().getPluginManager().getPlugin("squaremap") instanceof SquaremapStandin p ? p : null;
    }

    /** Every world is mapped; {@code world} is its name. */
    public Optional<MapWorld> getWorldIfEnabled(String world) {
        return Optional.of(worlds.computeIfAbsent(world, w -> new MapWorld()));
    }
}
