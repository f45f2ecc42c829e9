package dev.torrivan.w.claims;

import static dev.torrivan.w.claims.ClaimToolTest.at;
import static dev.torrivan.w.kernel.HostLines.BUNDLE;
import static dev.torrivan.w.kernel.HostLines.runAll;
import static dev.torrivan.w.kernel.HostLines.uuid;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;

import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.kernel.SharedHost;
import dev.torrivan.w.standin.StandinServer;
import dev.torrivan.w.standin.plugins.Standins;
import dev.torrivan.w.standin.plugins.WorldGuardStandin;

import java.io.IOException;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Claims over WorldGuard's region "market", x and z 200 to 240, where only its members may build. */
class WorldGuardCheckTest extends SharedHost {

    /**
     * The world and region are fixed once in start(); the tests then change the region's members
     * and bypass set in place.
     */
    static World world;
    static ProtectedCuboidRegion market;

    @BeforeAll
    static void start() throws IOException {
        host = HostLines.bundle(dir, List.of(Standins.path("WorldGuard"), BUNDLE));
        world = ((StandinServer) Bukkit.getServer()).world("world");
        // The market spans x 200 to 240, y 60 to 80 and z 200 to 240.
        market = WorldGuardStandin.running().region(world, "market", 200, 60, 200, 240, 80, 240);
    }

    @Test
    void aClaimOverARegionThePlayerMayNotBuildInIsRefused() {
        // The corners at 205 and 214 lie inside the market, and Alice is not yet a member, so
        // at(210, 210) finds no claim.
        runAll(host, "hold Alice GOLDEN_SHOVEL", "interact Alice 205 63 205", "interact Alice 214 63 214");
        assertTrue(at(210, 210).isEmpty());
        market.getMembers().add(uuid("Alice"));
        // The same two corners are tried again; with Alice now a member, the claim is made.
        runAll(host, "interact Alice 205 63 205", "interact Alice 214 63 214");
        assertTrue(at(210, 210).isPresent());
    }

    /** Bypass lets a claim through; the probe covers the whole height, so a region up in the sky counts too. */
    @Test
    void bypassPassesAndRegionsAtAnyHeightCount() {
        // Bob's claim over the market at 220 to 229 is refused until he is put in the bypass set.
        runAll(host, "hold Bob GOLDEN_SHOVEL", "interact Bob 220 63 220", "interact Bob 229 63 229");
        assertTrue(at(225, 225).isEmpty());
        WorldGuardStandin.running().getSessionManager().bypass().add(uuid("Bob"));
        runAll(host, "interact Bob 220 63 220", "interact Bob 229 63 229");
        assertTrue(at(225, 225).isPresent());
        // The "sky" region covers y 250 to 260 only. Carol's corners at y 63 below it are still
        // refused, because the check spans the whole height.
        WorldGuardStandin.running().region(world, "sky", 300, 250, 300, 320, 260, 320);
        runAll(host, "hold Carol GOLDEN_SHOVEL", "interact Carol 305 63 305", "interact Carol 314 63 314");
        assertTrue(at(310, 310).isEmpty());
    }
}
