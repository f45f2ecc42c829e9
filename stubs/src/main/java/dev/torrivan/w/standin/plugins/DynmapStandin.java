// Stand-in for the dynmap plug-in: is Dynmap's API while enabled and keeps the markers in memory.
package dev.torrivan.w.standin.plugins;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.dynmap.DynmapCommonAPI;
import org.dynmap.DynmapCommonAPIListener;
import org.dynmap.markers.MarkerAPI;

/** Loaded as "dynmap"; a fresh marker API (with no sets) is made on each enable. */
public class DynmapStandin extends JavaPlugin implements DynmapCommonAPI {

    private final List<DynmapCommonAPIListener> listeners = new CopyOnWriteArrayList<>();
    private volatile MarkerAPI markers;

    /** The loaded stand-in, or null. */
    public static DynmapStandin running() {
        return Bukkit.getServer().getPluginManager().getPlugin("dynmap") instanceof DynmapStandin p ? p : null;
    }

    /** The marker API while enabled, or null. */
    @Override
    public MarkerAPI getMarkerAPI() {
        return markers;
    }

    public void listen(DynmapCommonAPIListener listener) {
        listeners.add(listener);
        if (markers != null) listener.apiEnabled(this);
    }

    @Override
    public void onEnable() {
        markers = new MarkerAPI();
        listeners.forEach(l -> l.apiEnabled(this));
    }

    @Override
    public void onDisable() {
        listeners.forEach(l -> l.apiDisabled(this));
        markers = null;
    }
}
