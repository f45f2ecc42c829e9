package dev.torrivan.w.claims;

import static dev.torrivan.w.claims.ProtectionTest.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bluecolored.bluemap.api.markers.ShapeMarker;
import de.bluecolored.bluemap.api.math.Shape;

import dev.torrivan.w.api.RegionService;
import dev.torrivan.w.standin.Host;
import dev.torrivan.w.standin.StandinServer;
import dev.torrivan.w.standin.plugins.BlueMapStandin;
import dev.torrivan.w.standin.plugins.DynmapStandin;
import dev.torrivan.w.standin.plugins.SquaremapStandin;
import dev.torrivan.w.standin.plugins.Standins;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.dynmap.markers.AreaMarker;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.jpenilla.squaremap.api.Key;
import xyz.jpenilla.squaremap.api.Point;
import xyz.jpenilla.squaremap.api.SimpleLayerProvider;
import xyz.jpenilla.squaremap.api.marker.Marker;

/** Alice's claim, x and z 100 to 109, drawn on BlueMap, squaremap and Dynmap, which redraw every 5 seconds. */
class MapLayersTest {

    @TempDir
    static Path dir;
    static Host host;
    static World world;
    static String id;

    @BeforeAll
    static void start() {
        host = new Host(dir, List.of(Standins.path("BlueMap"), Standins.path("squaremap"), Standins.path("dynmap"),
                Path.of("target/classes")));
        world = ((StandinServer) Bukkit.getServer()).world("world");
        run(host, "hold Alice GOLDEN_SHOVEL", "interact Alice 100 63 100",
                "interact Alice 109 63 109", "move Alice 105 64 105");
        UUID alice = Bukkit.getPlayerExact("Alice").getUniqueId();
        id = "claim-" + Bukkit.getServer().getServicesManager().load(RegionService.class).regionsOf(alice).get(0).id();
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    /** Waits for the maps' next redraws until the condition holds (at most 12 s). */
    static void await(BooleanSupplier drawn) throws InterruptedException {
        for (int i = 0; i < 120 && !drawn.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(drawn.getAsBoolean());
    }

    static Map<String, ShapeMarker> blueMap() {
        var set = BlueMapStandin.running().api().getWorld(world).orElseThrow().getMaps().iterator().next()
                .getMarkerSets().get("w-claims");
        return set == null ? Map.of() : set.getMarkers();
    }

    static SimpleLayerProvider squaremap() {
        return (SimpleLayerProvider) SquaremapStandin.running().getWorldIfEnabled("world").orElseThrow()
                .layerRegistry().get(Key.of("w-claims"));
    }

    static AreaMarker dynmap() {
        var set = DynmapStandin.running().getMarkerAPI().getMarkerSet("w-claims");
        return set == null ? null : set.findAreaMarker(id);
    }

    @Test
    void claimsAreDrawnOnEveryMap() throws InterruptedException {
        await(() -> blueMap().containsKey(id) && squaremap() != null && dynmap() != null);
        assertEquals("Alice's claim", blueMap().get(id).getLabel());
        assertEquals(new Shape(100, 100, 110, 110), blueMap().get(id).getShape());
        assertEquals("Claims", squaremap().getLabel());
        Marker square = squaremap().registeredMarkers().get(Key.of(id));
        assertEquals(List.of(new Point(100, 100), new Point(110, 110)), List.of(square.getPoint1(), square.getPoint2()));
        assertEquals("Alice's claim", dynmap().getLabel());
        assertEquals("world", dynmap().getWorld());
        assertArrayEquals(new double[] {100, 110}, dynmap().getCornerX());
        assertArrayEquals(new double[] {100, 110}, dynmap().getCornerZ());
    }

    /** A layer squaremap lost is drawn again, and an abandoned claim leaves every map. */
    @Test
    void lostLayersComeBackAndGoneClaimsLeave() throws InterruptedException {
        run(host, "hold Bob GOLDEN_SHOVEL", "interact Bob 200 63 200",
                "interact Bob 209 63 209", "move Bob 205 64 205");
        UUID bob = Bukkit.getPlayerExact("Bob").getUniqueId();
        String bobs = "claim-" + Bukkit.getServer().getServicesManager().load(RegionService.class).regionsOf(bob).get(0).id();
        await(() -> squaremap() != null && squaremap().registeredMarkers().containsKey(Key.of(bobs)));
        SquaremapStandin.running().getWorldIfEnabled("world").orElseThrow().layerRegistry().unregister(Key.of("w-claims"));
        await(() -> squaremap() != null && squaremap().registeredMarkers().containsKey(Key.of(bobs)));
        run(host, "Bob: /claim abandon");
        await(() -> !blueMap().containsKey(bobs) && !squaremap().registeredMarkers().containsKey(Key.of(bobs))
                && DynmapStandin.running().getMarkerAPI().getMarkerSet("w-claims").findAreaMarker(bobs) == null);
        assertTrue(blueMap().containsKey(id));
    }
}
