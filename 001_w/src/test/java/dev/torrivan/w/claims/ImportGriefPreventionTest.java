/*
 * Tests /claim import griefprevention against YAML files written into
 * plugins/GriefPreventionData/ClaimData. It runs once with no folder, then as a dry run, then for
 * real, then again to show nothing is brought in twice. Carol's W claim and the joined players are
 * set up before the files exist, so the overlap and owner checks have something to meet. The file
 * contents set up each case in the summary counts: one valid claim, its subclaim, one covered
 * claim, one unloaded world and one overlap.
 */
package dev.torrivan.w.claims;

import static dev.torrivan.w.claims.ClaimToolTest.at;
import static dev.torrivan.w.claims.ClaimToolTest.claim;
import static dev.torrivan.w.kernel.HostLines.sawLines;
import static dev.torrivan.w.kernel.HostLines.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrivan.w.api.RegionService.Region;
import dev.torrivan.w.api.RegionService.Trust;
import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.standin.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /claim import griefprevention through the bundle, from a ClaimData folder holding Alice's claim
 * with a subclaim, Bob as a builder (and on the accessors' list too) and everyone with access; a
 * claim of Dave's that his blocks cover; a claim in a world that is not loaded; and a claim of
 * Bob's over land Carol has claimed in W.
 */
class ImportGriefPreventionTest {

    @Test
    void dryRunThenImportThenNothingNew(@TempDir Path dir) throws Exception {
        try (Host host = ClaimToolTest.bundle(dir, "")) {
            // Before the folder exists, the reply names the full path that was looked in.
            List<String> out = HostLines.run(host, "/claim import griefprevention", "No GriefPrevention claims");
            sawLines(out, "[CONSOLE] Claims » No GriefPrevention claims at "
                    + dir.resolve("plugins/GriefPreventionData/ClaimData") + ".");
            HostLines.runAll(host, "join Alice", "join Bob", "join Dave");
            // Carol's claim of 200 to 209 is what 4.yml later overlaps.
            claim(host, "Carol", 200);

            Path data = Files.createDirectories(dir.resolve("plugins/GriefPreventionData/ClaimData"));
            // The corners' world is matched whatever its case; the owner on a trust list gets no trust.
            Files.writeString(data.resolve("1.yml"), """
                    Lesser Boundary Corner: World;100;64;100
                    Greater Boundary Corner: world;139;64;139
                    Owner: %s
                    Builders:
                    - %s
                    Accessors:
                    - public
                    - %s
                    Managers:
                    - %s
                    Parent Claim ID: -1
                    """.formatted(uuid("Alice"), uuid("Bob"), uuid("Bob"), uuid("Alice")));
            // A subclaim of claim 1, spanning 110 to 115, with an empty owner; it is counted under
            // its parent.
            Files.writeString(data.resolve("2.yml"), """
                    Lesser Boundary Corner: world;110;64;110
                    Greater Boundary Corner: world;115;64;115
                    Owner: ''
                    Parent Claim ID: 1
                    """);
            // The world mars is not loaded, so this file is skipped.
            Files.writeString(data.resolve("3.yml"), """
                    Lesser Boundary Corner: mars;0;64;0
                    Greater Boundary Corner: mars;9;64;9
                    Owner: %s
                    Parent Claim ID: -1
                    """.formatted(uuid("Bob")));
            // 205 to 214 runs into Carol's 200 to 209, so this file is skipped.
            Files.writeString(data.resolve("4.yml"), """
                    Lesser Boundary Corner: world;205;64;205
                    Greater Boundary Corner: world;214;64;214
                    Owner: %s
                    Parent Claim ID: -1
                    """.formatted(uuid("Bob")));
            // Dave's 5x5 claim needs 25 blocks, which his 100 starting blocks cover, so he gets no
            // top-up.
            Files.writeString(data.resolve("5.yml"), """
                    Lesser Boundary Corner: world;300;64;300
                    Greater Boundary Corner: world;304;64;304
                    Owner: %s
                    Parent Claim ID: -1
                    """.formatted(uuid("Dave")));
            out = HostLines.run(host, "/claim import griefprevention --dry-run", "4.yml");
            // Worked counts: 40x40 = 1600 for Alice plus 5x5 = 25 for Dave gives 1625 blocks. The
            // 2 trust entries are Bob at build and the public at access. Alice needs 1600 against
            // her 100, so she gets 1500. The 2 skipped files are 3.yml and 4.yml.
            sawLines(out, "[LOG INFO w-kernel] CONSOLE: Claims » Dry run: 5 files would give 2 claims "
                    + "(1625 blocks) with 1 subclaims and 2 trust entries; 1 players would get 1500 blocks; 0 already here, 2 skipped.",
                    "[CONSOLE] 3.yml: no world called mars is loaded.", "[CONSOLE] 4.yml: overlaps a claim of Carol.");
            // A dry run leaves the world unclaimed.
            assertTrue(at(120, 120).isEmpty());

            out = HostLines.run(host, "/claim import griefprevention", "4.yml");
            sawLines(out, "[LOG INFO w-kernel] CONSOLE: Claims » Imported 2 claims (1625 blocks) with 1 subclaims and "
                    + "2 trust entries from 5 files; 1 players got 1500 blocks; 0 already here, 2 skipped.");
            // 120, 120 lies inside the imported 100 to 139.
            Region claim = at(120, 120).orElseThrow();
            assertEquals(uuid("Alice"), claim.owner());
            // Bob keeps the higher of his two levels.
            assertEquals(Map.of(uuid("Bob"), Trust.BUILD, Region.PUBLIC, Trust.ACCESS), claim.trust());
            // 112, 112 is in the subclaim of 110 to 115, whose parent is the imported claim's id.
            assertEquals(claim.id(), at(112, 112).orElseThrow().parent());
            // The top-up covers the imported land.
            sawLines(host.run("Alice: /claim list"), "[Alice] Claims » Your claims use 1600 of 1600 blocks; 0 free:");

            // A second import recognises both claims as already there and makes none.
            out = HostLines.run(host, "/claim import griefprevention", "4.yml");
            assertTrue(out.stream().anyMatch(l -> l.contains("Imported 0 claims") && l.contains("2 already here")), String.join("\n", out));
        }
    }
}
