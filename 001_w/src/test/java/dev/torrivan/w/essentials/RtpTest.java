/*
 * Tests random teleport on one shared host whose main world has a 200 block border and whose
 * config allows 3 tries. One test checks a landing on the ground inside the border and the
 * cooldown after it; the other covers the ground near the centre with lava and expects the search
 * to give up without moving the player.
 */
package dev.torrivan.w.essentials;

import static dev.torrivan.w.kernel.HostLines.at;
import static dev.torrivan.w.kernel.HostLines.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.kernel.SharedHost;
import dev.torrivan.w.standin.StandinBlock;
import dev.torrivan.w.standin.StandinServer;
import dev.torrivan.w.standin.StandinWorld;

import java.io.IOException;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /rtp through the bundle in the stand-in server, in a world whose border is 200 blocks across. */
class RtpTest extends SharedHost {

    @BeforeAll
    static void start() throws IOException {
        host = HostLines.bundle(dir, "plugins/w-kernel/essentials/config.yml",
                "rtp:\n  max-attempts: 3\n");
        world().setBorderSize(200);
    }

    /**
     * Reaches the world of the running server so tests can change its border and blocks.
     */
    private static StandinWorld world() {
        return ((StandinServer) Bukkit.getServer()).world("world");
    }

    /** Sets the ground (y 63) of every column within 70 blocks of 0, 0. */
    private static void ground(Material type) {
        for (int x = -70; x <= 70; x++) {
            for (int z = -70; z <= 70; z++) {
                ((StandinBlock) world().getBlockAt(x, 63, z)).setType(type);
            }
        }
    }

    @Test
    void landsOnTheGroundInsideTheBorder() throws InterruptedException {
        List<String> out = HostLines.run(host, "Alice: /rtp", "Teleported to");
        saw(out, "[Alice] Essentials » Looking for a safe place...");
        Location to = at("Alice");
        saw(out, "[Alice] Essentials » Teleported to " + to.getBlockX() + ", 64, " + to.getBlockZ() + ".");
        // Y 64 is the block just above the ground at 63.
        assertEquals(64, to.getY());
        // Inside the border means both coordinates within 100 of the centre, half of 200.
        assertTrue(Math.abs(to.getX()) < 100 && Math.abs(to.getZ()) < 100, to::toString);
        // A second try right away hits the cooldown.
        saw(host.run("Alice: /rtp"), "[Alice] Essentials » Wait 1");
    }

    @Test
    void givesUpWhenNoTryIsSafe() throws InterruptedException {
        ground(Material.LAVA);
        try {
            saw(HostLines.run(host, "Bob: /rtp", "No safe place"), "[Bob] Essentials » No safe place was found. Try again.");
            // Bob's x stays 0.5, so he was not moved.
            assertEquals(0.5, at("Bob").getX());
        } finally {
            // Restoring stone in finally keeps lava out of the shared world for later tests.
            ground(Material.STONE);
        }
    }
}
