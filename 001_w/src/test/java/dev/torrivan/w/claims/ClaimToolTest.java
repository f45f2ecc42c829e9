package dev.torrivan.w.claims;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrivan.w.api.RegionService;
import dev.torrivan.w.standin.Host;
import dev.torrivan.w.standin.StandinServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The claim tool through the bundle, with claims off in the End. */
class ClaimToolTest {

    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() throws IOException {
        host = bundle(dir, "disabled-worlds: [minecraft:the_end]\n");
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    /**
     * The bundle with these claims config lines; play time earns no blocks, so every player holds
     * exactly the 100 starting blocks.
     */
    static Host bundle(Path dir, String claimsConfig, Path... before) throws IOException {
        Files.createDirectories(dir.resolve("plugins/w-kernel/claims"));
        Files.writeString(dir.resolve("plugins/w-kernel/claims/config.yml"), "blocks-per-hour: 0\n" + claimsConfig);
        return new Host(dir, Stream.concat(Stream.of(before), Stream.of(Path.of("target/classes"))).toList());
    }

    /** Runs the lines in turn and returns all they printed. */
    static List<String> run(Host host, String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            out.addAll(host.run(line));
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
        List<String> out = run(host, "hold Alice GOLDEN_SHOVEL", "interact Alice 0 63 0", "interact Alice 9 63 9");
        assertTrue(out.contains("[Alice] Claims » Claimed 10x10. You have 0 claim blocks left."), String.join("\n", out));
        // The corner at 9, 9 moves out to 14, 9.
        out = run(host, "/claim give-blocks Alice 50", "interact Alice 9 63 9", "interact Alice 14 63 9");
        assertTrue(out.contains("[Alice] Claims » Resized the claim to 15x10. You have 0 claim blocks left."), String.join("\n", out));
        assertEquals(14, at(14, 9).orElseThrow().maxX());
        out = run(host, "Alice: /claim subdivide", "interact Alice 1 63 1", "interact Alice 3 63 3", "Alice: /claim subdivide");
        assertTrue(out.contains("[Alice] Claims » Made a subclaim of 3x3."), String.join("\n", out));
        assertTrue(at(2, 2).orElseThrow().subclaim());
        assertFalse(at(4, 4).orElseThrow().subclaim());
    }

    @Test
    void refusesOverlapsMissingBlocksAndDisabledWorlds() {
        List<String> out = run(host, "hold Bob GOLDEN_SHOVEL", "interact Bob 200 63 200", "interact Bob 220 63 220",
                "interact Bob 200 63 200", "interact Bob 209 63 209",
                "hold Carol GOLDEN_SHOVEL", "interact Carol 205 63 190", "interact Carol 214 63 200",
                "move Carol 0 64 0 world_the_end", "interact Carol 0 63 0");
        assertTrue(out.contains("[Bob] Claims » That needs 441 claim blocks; you have 100 free."), String.join("\n", out));
        assertTrue(out.contains("[Carol] Claims » That overlaps a claim of Bob."), String.join("\n", out));
        assertTrue(out.contains("[Carol] Claims » Claims are turned off in this world."), String.join("\n", out));
        assertTrue(at(210, 195).isEmpty());
    }
}
