/*
 * Draws claim areas onto squaremap. show groups areas by world UUID and handles each Bukkit world
 * that squaremap has enabled: it reuses or registers the layer, removes markers whose key is not a
 * current area id, and adds one rectangle per area. lost reports when an enabled world's registry
 * no longer holds the layer key, and the next show registers it again.
 */
package dev.torrivan.w.claims;

import java.awt.Color;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;

import xyz.jpenilla.squaremap.api.BukkitAdapter;
import xyz.jpenilla.squaremap.api.Key;
import xyz.jpenilla.squaremap.api.MapWorld;
import xyz.jpenilla.squaremap.api.Point;
import xyz.jpenilla.squaremap.api.SimpleLayerProvider;
import xyz.jpenilla.squaremap.api.SquaremapProvider;
import xyz.jpenilla.squaremap.api.marker.Marker;
import xyz.jpenilla.squaremap.api.marker.MarkerOptions;

/**
 * Squaremap backend: one layer per map world, claims shown as filled rectangles. On every sync,
 * markers of claims that are gone are removed and the current ones are added again.
 */
final class SquaremapLayer implements ClaimMaps.Layer {

    /**
     * Registry key shared by show, lost and register; markers inside the layer are keyed
     * separately by claim id.
     */
    private static final Key LAYER = Key.of("w-claims");

    @Override
    public void show(List<ClaimMaps.Area> areas) {
        var byWorld = areas.stream().collect(Collectors.groupingBy(ClaimMaps.Area::world));
        for (var world : Bukkit.getWorlds()) {
            mapWorld(world).ifPresent(map -> {
                // An entry under this key that is not a SimpleLayerProvider is replaced by
                // register, which unregisters it first.
                var layer = map.layerRegistry().hasEntry(LAYER)
                        && map.layerRegistry().get(LAYER) instanceof SimpleLayerProvider mine
                        ? mine : register(map);
                // A world with no areas gets an empty list, so every marker on its layer is
                // removed.
                var here = byWorld.getOrDefault(world.getUID(), List.of());
                Set<String> ids = here.stream().map(ClaimMaps.Area::id).collect(Collectors.toSet());
                // Drop markers of claims that no longer exist in this world.
                for (var key : List.copyOf(layer.registeredMarkers().keySet()))
                    if (!ids.contains(key.getKey())) layer.removeMarker(key);
                for (var area : here) {
                    // Marker keys match the ids used in the removal check above, so a claim keeps
                    // one marker across syncs.
                    layer.addMarker(Key.of(area.id()), marker(area));
                }
            });
        }
    }

    /**
     * True when any enabled map world no longer has this layer registered.
     */
    @Override
    public boolean lost() {
        // Worlds that squaremap has not enabled yield an empty Optional and are skipped, so they
        // never count as lost.
        return Bukkit.getWorlds().stream()
                .map(SquaremapLayer::mapWorld)
                .flatMap(Optional::stream)
                .anyMatch(map -> !map.layerRegistry().hasEntry(LAYER));
    }

    private static Optional<MapWorld> mapWorld(org.bukkit.World world) {
        return SquaremapProvider.get().getWorldIfEnabled(BukkitAdapter.worldIdentifier(world));
    }

    private static SimpleLayerProvider register(MapWorld map) {
        if (map.layerRegistry().hasEntry(LAYER)) map.layerRegistry().unregister(LAYER);
        var layer = SimpleLayerProvider.builder(ClaimMaps.layerLabel()).showControls(true).build();
        map.layerRegistry().register(LAYER, layer);
        return layer;
    }

    private static Marker marker(ClaimMaps.Area area) {
        // The int is read as 0xRRGGBB with full alpha, so 0xFF0000 is red; the 0.25 fill opacity
        // below makes the fill translucent.
        var color = new Color(area.color());
        return Marker.rectangle(Point.of(area.west(), area.north()), Point.of(area.east(), area.south()))
                .markerOptions(MarkerOptions.builder()
                        .strokeColor(color).strokeWeight(2)
                        .fillColor(color).fillOpacity(0.25)
                        .hoverTooltip(ClaimMaps.html(area.label())));
    }

    @Override
    public String toString() {
        return "squaremap";
    }
}
