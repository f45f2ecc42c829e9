/*
 * Starts the w-claims plugin on its own, beside the bundle with the bundle's claims module off. It
 * checks that the plugin writes its own config, lets a region guard refuse a claim, and records a
 * claim the guard allows.
 */
package dev.torrivan.w.claims;

import static dev.torrivan.w.kernel.HostLines.runAll;
import static dev.torrivan.w.kernel.HostLines.sawLines;
import static dev.torrivan.w.kernel.HostLines.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.standin.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** WClaimsPlugin (w-claims) beside the bundle with modules.claims off. */
class StandaloneClaimsTest {

    @Test
    void claimsRunFromTheirOwnPlugin(@TempDir Path dir) throws Exception {
        // The host is closed at the end of the try block, so each run gets a fresh server in its
        // own temporary folder.
        try (Host host = HostLines.standalone(dir, "claims")) {
            var plugin = (WClaimsPlugin) Bukkit.getServer().getPluginManager().getPlugin("w-claims");
            assertTrue(Files.isRegularFile(dir.resolve("plugins/w-claims/config.yml")));
            // A guard, as WorldGuard would be, that refuses land west of x 100.
            plugin.tool().guard((player, world, minX, minZ, maxX, maxZ) -> minX < 100 ? "spawn" : null);

            // The two corners span x 0 to 9, west of 100, so the guard names the region "spawn"
            // and no claim is made.
            List<String> out = runAll(host, "hold Alice GOLDEN_SHOVEL", "interact Alice 0 63 0", "interact Alice 9 63 9");
            sawLines(out, "[Alice] Claims » The region spawn does not let you claim here.");
            // The corners span x 100 to 109 and z 0 to 9, which gives 10 × 10 = 100 blocks. Alice
            // then stands inside and asks /claim about it.
            out = runAll(host, "interact Alice 100 63 0", "interact Alice 109 63 9", "move Alice 105 64 5", "Alice: /claim");
            sawLines(out, "[Alice] Claims » Claim of Alice, 10x10 (100 blocks). Your trust: manage.");
            // Exactly one claim is on record for Alice, the refused attempt having left none.
            assertEquals(1, plugin.claims().regionsOf(uuid("Alice")).size());
        }
    }
}
