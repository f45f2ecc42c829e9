/*
 * Checks /back on a shared bundle host whose back cooldown is 0, so each /back works at once. The
 * test reads Alice's x before and after each jump to see which spot /back returns to.
 */
package dev.torrivan.w.essentials;

import static dev.torrivan.w.kernel.HostLines.at;
import static dev.torrivan.w.kernel.HostLines.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.kernel.SharedHost;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /back through the bundle in the stand-in server, without its cooldown. */
class BackTest extends SharedHost {

    @BeforeAll
    static void start() throws IOException {
        // A cooldown of 0 lets the test use /back twice in a row.
        host = HostLines.bundle(dir, "plugins/w-kernel/essentials/config.yml",
                "back:\n  cooldown-seconds: 0\n");
    }

    @Test
    void backAfterATeleportAndAfterDeath() {
        // A player who has not teleported or died has nowhere to go back to.
        saw(host.run("Alice: /back"), "[Alice] Essentials » You have no previous location to go back to.");
        host.run("Alice: /sethome");
        host.run("move Alice 60 64 60");
        host.run("Alice: /home");
        // The home was set at spawn, so /home puts Alice at x 0.5, the centre of block 0.
        assertEquals(0.5, at("Alice").getX());
        saw(host.run("Alice: /back"), "[Alice] Essentials » Back where you were.");
        // /back returns to the spot before /home, block 60 at its centre 60.5.
        assertEquals(60.5, at("Alice").getX());
        host.run("move Alice -30 64 -30");
        host.run("die Alice");
        host.run("respawn Alice");
        // The respawn puts Alice at spawn, x 0.5.
        assertEquals(0.5, at("Alice").getX());
        host.run("Alice: /back");
        // /back after the respawn goes to where Alice died, block −30 at its centre −29.5.
        assertEquals(-29.5, at("Alice").getX());
    }
}
