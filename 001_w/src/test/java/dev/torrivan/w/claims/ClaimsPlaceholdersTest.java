package dev.torrivan.w.claims;

import static dev.torrivan.w.claims.ProtectionTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrivan.w.api.GroupService;
import dev.torrivan.w.api.RegionService;
import dev.torrivan.w.standin.Host;
import dev.torrivan.w.standin.StandinServer;
import dev.torrivan.w.standin.plugins.Standins;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The claims placeholders through PlaceholderAPI, and the claims as RegionService and GroupService. */
class ClaimsPlaceholdersTest {

    static final String ALL = "%w_claims_claims% %w_claims_blocks_used% %w_claims_blocks_total% %w_claims_blocks_free%"
            + " [%w_claims_here_owner%|%w_claims_here_trust%]";

    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() {
        host = new Host(dir, List.of(Standins.path("PlaceholderAPI"), Path.of("target/classes")));
        run(host, "hold Alice GOLDEN_SHOVEL", "interact Alice 100 63 100",
                "interact Alice 109 63 109", "move Alice 105 64 105");
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    static UUID uuid(String name) {
        return Bukkit.getPlayerExact(name).getUniqueId();
    }

    @Test
    void placeholdersTellClaimsBlocksAndTheClaimHere() {
        List<String> out = run(host, "papi Alice " + ALL, "move Bob 106 64 106", "papi Bob " + ALL,
                "move Bob 120 64 120", "papi Bob " + ALL);
        assertEquals(List.of("[Alice/papi] 1 100 100 0 [Alice|manage]", "[Bob/papi] 0 0 100 100 [Alice|none]",
                "[Bob/papi] 0 0 100 100 [|]"), out.stream().filter(l -> l.contains("/papi]")).toList());
    }

    /** Offline, a player's claims and blocks used still answer; the rest stay as written. */
    @Test
    void offlinePlayersGetOnlyWhatIsStored() {
        run(host, "hold Dora GOLDEN_SHOVEL", "interact Dora 300 63 300", "interact Dora 309 63 309");
        UUID dora = uuid("Dora");
        run(host, "quit Dora");
        assertEquals("1 100 %w_claims_blocks_total% %w_claims_blocks_free% [%w_claims_here_owner%|%w_claims_here_trust%]",
                PlaceholderAPI.setPlaceholders(Bukkit.getOfflinePlayer(dora), ALL));
    }

    @Test
    void claimsAreTheRegionAndGroupServices() {
        var services = Bukkit.getServer().getServicesManager();
        RegionService regions = services.load(RegionService.class);
        GroupService groups = services.load(GroupService.class);
        assertSame(regions, groups);
        Location here = new Location(((StandinServer) Bukkit.getServer()).world("world"), 103, 64, 103);
        run(host, "join Cleo", "move Alice 105 64 105");
        assertFalse(regions.allows(uuid("Cleo"), here, RegionService.Trust.BUILD));
        assertEquals(uuid("Alice"), regions.regionAt(here).orElseThrow().owner());
        run(host, "Alice: /group create builders", "Alice: /group add builders Cleo", "Alice: /trust group builders build");
        assertEquals(List.of("builders"), groups.groupsOf(uuid("Alice")).stream().map(GroupService.Group::name).toList());
        assertEquals(Set.of(uuid("Cleo")), groups.groupsOf(uuid("Alice")).get(0).members());
        assertTrue(regions.allows(uuid("Cleo"), here, RegionService.Trust.BUILD));
    }
}
