// Stand-in for BlueMap's de.bluecolored.bluemap.api.BlueMapAPI: only the members W calls.
package de.bluecolored.bluemap.api;

import dev.torrivan.w.standin.plugins.BlueMapStandin;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.World;

/** The API the BlueMap stand-in plug-in hands out while it is enabled: one map for each world. */
public final class BlueMapAPI {

    private final Map<UUID, BlueMapWorld> worlds = new ConcurrentHashMap<>();

    /** Runs {@code listener} each time the API is enabled, and at once if it is enabled now. */
    public static void onEnable(Consumer<BlueMapAPI> listener) {
        BlueMapStandin.running().onApiEnable(listener);
    }

    public static void onDisable(Consumer<BlueMapAPI> listener) {
        BlueMapStandin.running().onApiDisable(listener);
    }

    public Optional<BlueMapWorld> getWorld(World world) {
        return Optional.of(worlds.computeIfAbsent(world.getUID(), id -> new BlueMapWorld()));
    }
}
