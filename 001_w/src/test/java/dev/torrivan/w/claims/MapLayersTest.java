/*
 * Checks that claims are drawn on BlueMap, squaremap and Dynmap, all loaded with the bundle on one
 * shared host. Alice claims 100 to 109 before the tests, and the marker id "claim-" plus her
 * region id is stored for them. Each helper reads the "w-claims" marker set or layer of one map,
 * and gives an empty map or null before the first redraw. The tests therefore poll with until
 * rather than check right away.
 */
package dev.torrivan.w.claims;

import static dev.torrivan.w.claims.ClaimToolTest.claim;
import static dev.torrivan.w.kernel.HostLines.BUNDLE;
import static dev.torrivan.w.kernel.HostLines.until;
import static dev.torrivan.w.kernel.HostLines.uuid;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bluecolored.bluemap.api.markers.ShapeMarker;
import de.bluecolored.bluemap.api.math.Shape;

import dev.torrivan.w.api.RegionService;
import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.kernel.SharedHost;
import dev.torrivan.w.standin.StandinServer;
import dev.torrivan.w.standin.plugins.BlueMapStandin;
import dev.torrivan.w.standin.plugins.DynmapStandin;
import dev.torrivan.w.standin.plugins.SquaremapStandin;
import dev.torrivan.w.standin.plugins.Standins;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.dynmap.markers.AreaMarker;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xyz.jpenilla.squaremap.api.Key;
import xyz.jpenilla.squaremap.api.Point;
import xyz.jpenilla.squaremap.api.SimpleLayerProvider;
import xyz.jpenilla.squaremap.api.marker.Marker;

/** Alice's claim, x and z 100 to 109, drawn on BlueMap, squaremap and Dynmap, which redraw every 5 seconds. */
class MapLayersTest extends SharedHost {

    /**
     * The overworld, shared by every helper and test.
     */
    static World world;
    /**
     * The marker id of Alice's claim, set once in start.
     */
    static String id;

    @BeforeAll
    static void start() throws IOException {
        host = HostLines.bundle(dir, List.of(Standins.path("BlueMap"), Standins.path("squaremap"), Standins.path("dynmap"), BUNDLE));
        world = ((StandinServer) Bukkit.getServer()).world("world");
        claim(host, "Alice", 100);
        id = claimId("Alice");
    }

    /** The map marker id of the player's first claim. */
    static String claimId(String player) {
        // Marker ids are "claim-" followed by the region id; only the first of the player's claims
        // is taken.
        return "claim-" + Bukkit.getServer().getServicesManager().load(RegionService.class).regionsOf(uuid(player)).get(0).id();
    }

    static Map<String, ShapeMarker> blueMap() {
        var set = BlueMapStandin.running().api().getWorld(world).orElseThrow().getMaps().iterator().next()
                .getMarkerSets().get("w-claims");
        // Before the set exists, an empty map lets containsKey answer false instead of failing.
        return set == null ? Map.of() : set.getMarkers();
    }

    static SimpleLayerProvider squaremap() {
        // Before the layer is registered the lookup gives null, which the tests wait past.
        return (SimpleLayerProvider) SquaremapStandin.running().getWorldIfEnabled("world").orElseThrow()
                .layerRegistry().get(Key.of("w-claims"));
    }

    static AreaMarker dynmap() {
        var set = DynmapStandin.running().getMarkerAPI().getMarkerSet("w-claims");
        return set == null ? null : set.findAreaMarker(id);
    }

    @Test
    void claimsAreDrawnOnEveryMap() throws InterruptedException {
        until(() -> blueMap().containsKey(id) && squaremap() != null && dynmap() != null);
        assertEquals("Alice's claim", blueMap().get(id).getLabel());
        // The claim covers block columns 100 to 109, so its outer edge is at 110, and the shape
        // runs from 100 to 110: 10 blocks wide.
        assertEquals(new Shape(100, 100, 110, 110), blueMap().get(id).getShape());
        assertEquals("Claims", squaremap().getLabel());
        Marker square = squaremap().registeredMarkers().get(Key.of(id));
        // squaremap gets the same two corners, 100, 100 and 110, 110.
        assertEquals(List.of(new Point(100, 100), new Point(110, 110)), List.of(square.getPoint1(), square.getPoint2()));
        assertEquals("Alice's claim", dynmap().getLabel());
        assertEquals("world", dynmap().getWorld());
        // Dynmap's corner arrays hold the same outer edges for x and for z.
        assertArrayEquals(new double[] {100, 110}, dynmap().getCornerX());
        assertArrayEquals(new double[] {100, 110}, dynmap().getCornerZ());
    }

    /** A layer squaremap lost is drawn again, and an abandoned claim leaves every map. */
    @Test
    void lostLayersComeBackAndGoneClaimsLeave() throws InterruptedException {
        // Bob's claim of 200 to 209 is the one these steps remove.
        claim(host, "Bob", 200);
        String bobs = claimId("Bob");
        until(() -> squaremap() != null && squaremap().registeredMarkers().containsKey(Key.of(bobs)));
        // Unregistering the layer makes the next redraw register it again, which the following
        // wait checks.
        SquaremapStandin.running().getWorldIfEnabled("world").orElseThrow().layerRegistry().unregister(Key.of("w-claims"));
        until(() -> squaremap() != null && squaremap().registeredMarkers().containsKey(Key.of(bobs)));
        host.run("Bob: /claim abandon");
        // The wait ends only once Bob's marker is gone from all three maps.
        until(() -> !blueMap().containsKey(bobs) && !squaremap().registeredMarkers().containsKey(Key.of(bobs))
                && DynmapStandin.running().getMarkerAPI().getMarkerSet("w-claims").findAreaMarker(bobs) == null);
        // Alice's marker stays, so only the abandoned claim was taken off.
        assertTrue(blueMap().containsKey(id));
    }
}
