/*
 * Checks the claims placeholders and services on a shared host that loads PlaceholderAPI alongside
 * the bundle. Alice claims x and z 100 to 109 once, before all tests. The tests expand the ALL
 * string for players online and offline. They also check that the services manager hands out one
 * object as both RegionService and GroupService, and that group trust given by command shows up
 * through that object.
 */
package dev.torrivan.w.claims;

import static dev.torrivan.w.claims.ClaimToolTest.claim;
import static dev.torrivan.w.kernel.HostLines.BUNDLE;
import static dev.torrivan.w.kernel.HostLines.runAll;
import static dev.torrivan.w.kernel.HostLines.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrivan.w.api.GroupService;
import dev.torrivan.w.api.RegionService;
import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.kernel.SharedHost;
import dev.torrivan.w.standin.StandinServer;
import dev.torrivan.w.standin.plugins.Standins;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The claims placeholders through PlaceholderAPI, and the claims as RegionService and GroupService. */
class ClaimsPlaceholdersTest extends SharedHost {

    /**
     * In order: claim count, blocks used, blocks total, blocks free, then the owner and the
     * player's trust at where the player stands.
     */
    static final String ALL = "%w_claims_claims% %w_claims_blocks_used% %w_claims_blocks_total% %w_claims_blocks_free%"
            + " [%w_claims_here_owner%|%w_claims_here_trust%]";

    @BeforeAll
    static void start() throws IOException {
        host = HostLines.bundle(dir, List.of(Standins.path("PlaceholderAPI"), BUNDLE));
        // A 10x10 claim uses all 100 of Alice's starting blocks.
        claim(host, "Alice", 100);
    }

    @Test
    void placeholdersTellClaimsBlocksAndTheClaimHere() {
        List<String> out = runAll(host, "papi Alice " + ALL, "move Bob 106 64 106", "papi Bob " + ALL,
                "move Bob 120 64 120", "papi Bob " + ALL);
        // Alice has 1 claim using 100 of 100 blocks with 0 free, and owns the land she stands on
        // at manage trust. Bob at 106, 106 is inside Alice's claim with no trust. At 120, 120 he
        // is outside every claim, so both here placeholders expand to nothing.
        assertEquals(List.of("[Alice/papi] 1 100 100 0 [Alice|manage]", "[Bob/papi] 0 0 100 100 [Alice|none]",
                "[Bob/papi] 0 0 100 100 [|]"), out.stream().filter(l -> l.contains("/papi]")).toList());
    }

    /** Offline, a player's claims and blocks used still answer; the rest stay as written. */
    @Test
    void offlinePlayersGetOnlyWhatIsStored() {
        // Dora's claim at 300 to 309 keeps clear of Alice's.
        claim(host, "Dora", 300);
        host.run("quit Dora");
        // Offline, only the claim count and blocks used expand, to 1 and 100. Total, free and the
        // two here placeholders stay as written.
        assertEquals("1 100 %w_claims_blocks_total% %w_claims_blocks_free% [%w_claims_here_owner%|%w_claims_here_trust%]",
                PlaceholderAPI.setPlaceholders(Bukkit.getOfflinePlayer(uuid("Dora")), ALL));
    }

    @Test
    void claimsAreTheRegionAndGroupServices() {
        var services = Bukkit.getServer().getServicesManager();
        RegionService regions = services.load(RegionService.class);
        GroupService groups = services.load(GroupService.class);
        // One object answers for both services.
        assertSame(regions, groups);
        // 103, 103 lies inside Alice's claim of 100 to 109.
        Location here = new Location(((StandinServer) Bukkit.getServer()).world("world"), 103, 64, 103);
        runAll(host, "join Cleo", "move Alice 105 64 105");
        // Cleo has no trust yet, so building is refused.
        assertFalse(regions.allows(uuid("Cleo"), here, RegionService.Trust.BUILD));
        assertEquals(uuid("Alice"), regions.regionAt(here).orElseThrow().owner());
        // Cleo's build trust comes only through the group.
        runAll(host, "Alice: /group create builders", "Alice: /group add builders Cleo", "Alice: /trust group builders build");
        assertEquals(List.of("builders"), groups.groupsOf(uuid("Alice")).stream().map(GroupService.Group::name).toList());
        assertEquals(Set.of(uuid("Cleo")), groups.groupsOf(uuid("Alice")).get(0).members());
        assertTrue(regions.allows(uuid("Cleo"), here, RegionService.Trust.BUILD));
    }
}
