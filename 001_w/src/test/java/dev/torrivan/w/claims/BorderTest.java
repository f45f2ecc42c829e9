package dev.torrivan.w.claims;

import static dev.torrivan.w.kernel.HostLines.runAll;
import static dev.torrivan.w.kernel.HostLines.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.kernel.SharedHost;
import dev.torrivan.w.standin.StandinPlayer;

import java.util.Set;
import java.util.TreeSet;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The border the claim tool shows: dust along a claim's outline, only near the player, amber or red. */
class BorderTest extends SharedHost {

    @BeforeAll
    static void start() throws Exception {
        host = HostLines.bundle(dir, "plugins/w-kernel/claims/config.yml", "starting-blocks: 10000\n");
    }

    /** The distinct particles shown to the player so far, once there are some. */
    static Set<String> particles(String name) throws InterruptedException {
        StandinPlayer player = (StandinPlayer) Bukkit.getPlayerExact(name);
        until(() -> !player.particles.isEmpty());
        return new TreeSet<>(player.particles);
    }

    /**
     * Alice stands at 305, 305 and claims 300 to 399: she sees her claim's outline in amber from x
     * 300 to 329 along its north edge and z 301 to 329 along its west edge, nothing beyond 24 blocks.
     */
    @Test
    void aNewClaimShowsItsOutlineNearTheOwner() throws InterruptedException {
        runAll(host, "move Alice 305 64 305", "hold Alice GOLDEN_SHOVEL", "interact Alice 300 63 300",
                "interact Alice 399 63 399");
        Set<String> seen = particles("Alice");
        Set<String> outline = new TreeSet<>();
        for (int i = 300; i <= 329; i++) {
            outline.add("DUST " + i + ".0 300.0 #FFC83D");
            outline.add("DUST 300.0 " + i + ".0 #FFC83D");
        }
        assertEquals(outline, seen);
    }

    @Test
    void someoneElsesClaimShowsRed() throws InterruptedException {
        runAll(host, "move Carol 200 64 200", "hold Carol GOLDEN_SHOVEL", "interact Carol 200 63 200",
                "interact Carol 209 63 209", "move Bob 205 64 205", "hold Bob GOLDEN_SHOVEL", "interact Bob 204 63 204");
        Set<String> seen = particles("Bob");
        assertEquals(40, seen.size());
        for (String p : seen) {
            String[] w = p.split(" ");
            double x = Double.parseDouble(w[1]);
            double z = Double.parseDouble(w[2]);
            assertTrue(w[3].equals("#E8483B") && (x == 200 || x == 210 || z == 200 || z == 210), p);
        }
    }
}
