// Stand-in for the BlueMap plug-in: hands out its API while enabled and keeps the markers in memory.
package dev.torrivan.w.standin.plugins;

import de.bluecolored.bluemap.api.BlueMapAPI;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/** Loaded as "BlueMap"; a fresh API (with empty maps) is made on each enable. */
public class BlueMapStandin extends JavaPlugin {

    private final List<Consumer<BlueMapAPI>> enables = new CopyOnWriteArrayList<>();
    private final List<Consumer<BlueMapAPI>> disables = new CopyOnWriteArrayList<>();
    private volatile BlueMapAPI api;

    /** The loaded stand-in, or null. */
    public static BlueMapStandin running() {
        return Bukkit.getServer().getPluginManager().getPlugin("BlueMap") instanceof BlueMapStandin p ? p : null;
    }

    /** The API while enabled, or null. */
    public BlueMapAPI api() {
        return api;
    }

    public void onApiEnable(Consumer<BlueMapAPI> listener) {
        enables.add(listener);
        var now = api;
        if (now != null) listener.accept(now);
    }

    public void onApiDisable(Consumer<BlueMapAPI> listener) {
        disables.add(listener);
    }

    @Override
    public void onEnable() {
        api = new BlueMapAPI();
        enables.forEach(l -> l.accept(api));
    }

    @Override
    public void onDisable() {
        var gone = api;
        api = null;
        disables.forEach(l -> l.accept(gone));
    }
}
