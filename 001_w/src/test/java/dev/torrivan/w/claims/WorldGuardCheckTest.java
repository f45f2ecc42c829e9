package dev.torrivan.w.claims;

import static dev.torrivan.w.claims.ProtectionTest.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;

import dev.torrivan.w.api.RegionService;
import dev.torrivan.w.standin.Host;
import dev.torrivan.w.standin.StandinServer;
import dev.torrivan.w.standin.plugins.Standins;
import dev.torrivan.w.standin.plugins.WorldGuardStandin;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Claims over WorldGuard's region "market", x and z 200 to 240, where only its members may build. */
class WorldGuardCheckTest {

    @TempDir
    static Path dir;
    static Host host;
    static World world;
    static ProtectedCuboidRegion market;

    @BeforeAll
    static void start() {
        host = new Host(dir, List.of(Standins.path("WorldGuard"), Path.of("target/classes")));
        world = ((StandinServer) Bukkit.getServer()).world("world");
        market = WorldGuardStandin.running().region(world, "market", 200, 60, 200, 240, 80, 240);
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    static boolean claimed(int x, int z) {
        return Bukkit.getServer().getServicesManager().load(RegionService.class).regionAt(world.getUID(), x, z).isPresent();
    }

    static UUID uuid(String name) {
        return Bukkit.getPlayerExact(name).getUniqueId();
    }

    @Test
    void aClaimOverARegionThePlayerMayNotBuildInIsRefused() {
        run(host, "hold Alice GOLDEN_SHOVEL", "interact Alice 205 63 205", "interact Alice 214 63 214");
        assertFalse(claimed(210, 210));
        market.getMembers().add(uuid("Alice"));
        run(host, "interact Alice 205 63 205", "interact Alice 214 63 214");
        assertTrue(claimed(210, 210));
    }

    /** Bypass lets a claim through; the probe covers the whole height, so a region up in the sky counts too. */
    @Test
    void bypassPassesAndRegionsAtAnyHeightCount() {
        run(host, "hold Bob GOLDEN_SHOVEL", "interact Bob 220 63 220", "interact Bob 229 63 229");
        assertFalse(claimed(225, 225));
        WorldGuardStandin.running().getSessionManager().bypass().add(uuid("Bob"));
        run(host, "interact Bob 220 63 220", "interact Bob 229 63 229");
        assertTrue(claimed(225, 225));
        WorldGuardStandin.running().region(world, "sky", 300, 250, 300, 320, 260, 320);
        run(host, "hold Carol GOLDEN_SHOVEL", "interact Carol 305 63 305", "interact Carol 314 63 314");
        assertFalse(claimed(310, 310));
    }
}
