/*
 * Checks the rules Protection rests on, partly on regions built by hand and partly through a
 * running bundle. The reaches cases cover a claim, its open and restricted subclaims, another
 * claim and the wild, where null stands for no region. The bundle test turns fire on by server
 * rule and lets owners change it. It then burns blocks in two claims, a subclaim and the wild to
 * show where a flag's value comes from.
 */
package dev.torrivan.w.claims;

import static dev.torrivan.w.claims.ProtectionTest.acts;
import static dev.torrivan.w.kernel.HostLines.runAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrivan.w.api.RegionService.Region;
import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.standin.Host;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules Protection rests on: which region may reach which, and where a flag's value comes from. */
class ProtectionRulesTest {

    /**
     * Random ids suffice, since only the parent and restricted fields vary between regions.
     */
    static final UUID WORLD = UUID.randomUUID();
    static final UUID OWNER = UUID.randomUUID();

    static Region region(long id, long parent, boolean restricted) {
        // Every region spans 0 to 9 with no trust entries; a parent of 0 is used for a claim with
        // no parent.
        return new Region(id, WORLD, OWNER, 0, 0, 9, 9, Map.of(), parent, restricted);
    }

    @Test
    void reachesOnlyItsOwnClaimItsOpenSubclaimsAndTheWild() {
        Region claim = region(5, 0, false);
        // A claim reaches itself and the wild (null), and the wild reaches the wild.
        assertTrue(Protection.reaches(claim, claim));
        assertTrue(Protection.reaches(claim, null));
        assertTrue(Protection.reaches(null, null));
        // A claim reaches its own subclaim only while that subclaim is not restricted.
        assertTrue(Protection.reaches(claim, region(7, 5, false)));
        assertFalse(Protection.reaches(claim, region(7, 5, true)));
        // Another top-level claim, id 6, is out of reach, and the wild cannot reach into a claim.
        assertFalse(Protection.reaches(claim, region(6, 0, false)));
        assertFalse(Protection.reaches(null, claim));
    }

    /**
     * With fire on by the server's rule: Bob's claim burns, Alice's claim with fire set off does not,
     * and neither does the subclaim cut from it.
     */
    @Test
    void aFlagIsTheOwnersSettingElseTheServersAndSubclaimsTakeTheirClaims(@TempDir Path dir) throws Exception {
        try (Host host = HostLines.bundle(dir, "plugins/w-kernel/claims/config.yml",
                "flags:\n  fire:\n    enabled: true\n    owners-can-change: true\n")) {
            // Alice claims 100 to 109 and Bob 200 to 209. Alice turns fire off while standing in
            // her claim, then cuts a subclaim of 101 to 105. The burns land in Bob's claim,
            // Alice's claim, her subclaim and the wild at 150.
            List<String> out = runAll(host, "hold Alice GOLDEN_SHOVEL", "hold Bob GOLDEN_SHOVEL",
                    "interact Alice 100 63 100", "interact Alice 109 63 109", "interact Bob 200 63 200",
                    "interact Bob 209 63 209", "move Alice 108 64 108", "Alice: /claim flag fire off",
                    "Alice: /claim subdivide", "interact Alice 101 63 101", "interact Alice 105 63 105",
                    "burn 205 63 205", "burn 107 63 107", "burn 103 63 103", "burn 150 63 150");
            assertTrue(ClaimToolTest.at(103, 103).orElseThrow().subclaim());
            // Bob's claim and the wild burn to AIR under the server's rule. Alice's claim and her
            // subclaim stay STONE, because the subclaim takes its claim's fire off.
            assertEquals(List.of("[burn] AIR", "[burn] STONE", "[burn] STONE", "[burn] AIR"),
                    acts(out).stream().filter(l -> l.startsWith("[burn]")).toList());
        }
    }
}
