package dev.torrivan.w.claims;

import static dev.torrivan.w.kernel.HostLines.notSaw;
import static dev.torrivan.w.kernel.HostLines.runAll;
import static dev.torrivan.w.kernel.HostLines.sawLines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrivan.w.api.RegionService;
import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.kernel.SharedHost;
import dev.torrivan.w.standin.Host;
import dev.torrivan.w.standin.StandinServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The claim tool through the bundle, with claims off in the End. */
class ClaimToolTest extends SharedHost {

    @BeforeAll
    static void start() throws IOException {
        host = bundle(dir, "disabled-worlds: [minecraft:the_end]\n");
    }

    /**
     * The bundle with these claims config lines; play time earns no blocks, so every player holds
     * exactly the 100 starting blocks.
     */
    static Host bundle(Path dir, String claimsConfig) throws IOException {
        return HostLines.bundle(dir, "plugins/w-kernel/claims/config.yml", "blocks-per-hour: 0\n" + claimsConfig);
    }

    /**
     * The owner claims x and z from n to n + 9 with the claim tool and stands in the middle, as do
     * the other players; returns what was printed.
     */
    static List<String> claim(Host host, String owner, int n, String... players) {
        String middle = " " + (n + 5) + " 64 " + (n + 5);
        List<String> out = runAll(host, "hold " + owner + " GOLDEN_SHOVEL", "interact " + owner + " " + n + " 63 " + n,
                "interact " + owner + " " + (n + 9) + " 63 " + (n + 9), "move " + owner + middle);
        for (String player : players) {
            out.addAll(host.run("move " + player + middle));
        }
        return out;
    }

    /** The claim or subclaim at x, z in the overworld. */
    static Optional<RegionService.Region> at(int x, int z) {
        return Bukkit.getServer().getServicesManager().load(RegionService.class)
                .regionAt(((StandinServer) Bukkit.getServer()).world("world").getUID(), x, z);
    }

    @Test
    void createResizeAndSubdivide() {
        sawLines(claim(host, "Alice", 0), "[Alice] Claims » Claimed 10x10. You have 0 claim blocks left.");
        // The corner at 9, 9 moves out to 14, 9.
        sawLines(runAll(host, "/claim give-blocks Alice 50", "interact Alice 9 63 9", "interact Alice 14 63 9"),
                "[Alice] Claims » Resized the claim to 15x10. You have 0 claim blocks left.");
        assertEquals(14, at(14, 9).orElseThrow().maxX());
        sawLines(runAll(host, "Alice: /claim subdivide", "interact Alice 1 63 1", "interact Alice 3 63 3", "Alice: /claim subdivide"),
                "[Alice] Claims » Made a subclaim of 3x3.");
        assertTrue(at(2, 2).orElseThrow().subclaim());
        assertFalse(at(4, 4).orElseThrow().subclaim());
    }

    @Test
    void refusesOverlapsMissingBlocksAndDisabledWorlds() {
        List<String> out = runAll(host, "hold Bob GOLDEN_SHOVEL", "interact Bob 200 63 200", "interact Bob 220 63 220",
                "interact Bob 200 63 200", "interact Bob 209 63 209",
                "hold Carol GOLDEN_SHOVEL", "interact Carol 205 63 190", "interact Carol 214 63 200",
                "move Carol 0 64 0 world_the_end", "interact Carol 0 63 0");
        sawLines(out, "[Bob] Claims » That needs 441 claim blocks; you have 100 free.",
                "[Carol] Claims » That overlaps a claim of Bob.", "[Carol] Claims » Claims are turned off in this world.");
        assertTrue(at(210, 195).isEmpty());
    }

    @Test
    void entryTitlesNameTheOwnerOnEntryOnce() throws Exception {
        entryTitles(true);
        claim(host, "Dave", 400);
        List<String> out = runAll(host, "move Erin 390 64 390", "move Erin 402 64 402", "move Erin 404 64 404");
        assertEquals(List.of("[Erin/title] Dave's claim"), out.stream().filter(l -> l.startsWith("[Erin/title]")).toList());
        entryTitles(false);
        notSaw(runAll(host, "move Erin 390 64 390", "move Erin 402 64 402"), "/title]");
    }

    /** Rewrites this class's claims config with entry-titles set, and reloads. */
    private static void entryTitles(boolean on) throws Exception {
        Files.writeString(dir.resolve("plugins/w-kernel/claims/config.yml"),
                "blocks-per-hour: 0\ndisabled-worlds: [minecraft:the_end]\nentry-titles: " + on + "\n");
        HostLines.run(host, "/wplugins reload", "Reloaded");
    }
}
