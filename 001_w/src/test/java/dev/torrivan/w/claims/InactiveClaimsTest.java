/*
 * Tests inactive claims with the default 60 days. Alice claims 0 to 9 and asks /claim inactive,
 * then quits. Rather than wait, the test builds its own InactiveClaims over the live Claims
 * service, using the defaults and a clock set 61 days ahead. Last-seen times and names come from
 * offline players. One sweep() removes her claim and logs it, and /claim restore brings it back
 * with the same bounds.
 */
package dev.torrivan.w.claims;

import static dev.torrivan.w.claims.ClaimToolTest.at;
import static dev.torrivan.w.claims.ClaimToolTest.claim;
import static dev.torrivan.w.kernel.HostLines.sawLines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrivan.w.api.RegionService;
import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.standin.Host;
import dev.torrivan.w.standin.StandinServer;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Inactive claims through the bundle with the default 60 days: /claim inactive, the sweep over the
 * bundle's own store as it runs 61 days after Alice left, and /claim restore.
 */
class InactiveClaimsTest {

    @Test
    void inactiveSweepAndRestore(@TempDir Path dir) throws Exception {
        try (Host host = ClaimToolTest.bundle(dir, "")) {
            // Bob joins but never claims, so the restore at the end finds nothing for him.
            host.run("join Bob");
            claim(host, "Alice", 0);
            host.run("op Alice");
            // Nothing lapses within the week after the next check.
            List<String> out = HostLines.run(host, "Alice: /claim inactive", "No claims go");
            sawLines(out, "[Alice] Claims » Claims go after 60 days away. Next check in 0h 1m.",
                    "[Alice] No claims go at the next check or within a week after.");

            host.run("quit Alice");
            // The region service is cast to Claims, the type InactiveClaims is built over.
            var claims = (Claims) Bukkit.getServer().getServicesManager().load(RegionService.class);
            var plugin = Bukkit.getServer().getPluginManager().getPlugin("w-kernel");
            // 61 days on the shifted clock is past the 60-day default, so Alice's claim lapses.
            var sweep = new InactiveClaims(claims, () -> ClaimsConfig.DEFAULTS,
                    Clock.offset(Clock.systemUTC(), Duration.ofDays(61)), uuid -> Bukkit.getOfflinePlayer(uuid).getLastSeen(),
                    uuid -> Bukkit.getOfflinePlayer(uuid).getName(), plugin.getLogger());
            // sweep() returns how many claims it removed: Alice's one.
            assertEquals(1, sweep.sweep());
            assertTrue(at(5, 5).isEmpty());
            // The removal is logged on the server output, naming the player, the count and the
            // restore command.
            sawLines(((StandinServer) Bukkit.getServer()).output(), "[LOG INFO w-kernel] Removed 1 claim of Alice (1), "
                    + "not online for 61 days. /claim restore Alice brings them back.");

            out = HostLines.run(host, "/claim restore Alice", "Restored");
            sawLines(out, "[LOG INFO w-kernel] CONSOLE: Claims » Restored 1 claims of Alice (0 already there, 0 blocked).");
            // The restored claim has its old maxX of 9.
            assertEquals(9, at(5, 5).orElseThrow().maxX());
            out = HostLines.run(host, "/claim restore Bob", "Bob");
            sawLines(out, "[CONSOLE] Claims » Bob has no removed claims to restore.");
        }
    }
}
