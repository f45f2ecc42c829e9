/*
 * Checks the /home warmup and cooldown, set to 2 and 30 seconds, on one shared server. startHome
 * sets a home at the join spot, moves the player 20 blocks away and starts /home, returning what
 * that printed. Tests then let time pass, or move, hurt, remove or kill the player, and compare
 * the final x: 0.5 means the teleport went through, 20.5 or 21.5 that it did not.
 */
package dev.torrivan.w.essentials;

import static dev.torrivan.w.kernel.HostLines.at;
import static dev.torrivan.w.kernel.HostLines.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.kernel.SharedHost;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /home with a 2 second warmup and a 30 second cooldown, through the bundle in the stand-in server. */
class WarmupTest extends SharedHost {

    @BeforeAll
    static void start() throws IOException {
        // Written before start, so the first /home already uses these times.
        host = HostLines.bundle(dir, "plugins/w-kernel/essentials/config.yml",
                "homes:\n  warmup-seconds: 2\n  cooldown-seconds: 30\n");
    }

    /** The player sets a home where they joined (x 0.5), walks to x 20.5 and starts /home. */
    private static List<String> startHome(String name) {
        host.run(name + ": /sethome");
        host.run("move " + name + " 20 64 0");
        return host.run(name + ": /home");
    }

    @Test
    void teleportsAfterStandingStillThenCoolsDown() {
        saw(startHome("Alice"), "[Alice/actionbar] Teleporting in 2... don't move.");
        // Right after /home the player is still at 20.5, because the teleport waits for the
        // 2-second warmup.
        assertEquals(20.5, at("Alice").getX());
        saw(host.run("wait 2.5"), "[Alice] Essentials » Welcome home to home.");
        assertEquals(0.5, at("Alice").getX());
        // The cooldown follows a completed teleport, so an immediate second /home is refused.
        saw(host.run("Alice: /home"), "more seconds before doing that again.");
    }

    @Test
    void movingDamageQuittingOrDyingCancels() {
        startHome("Bob");
        // Moving one block during the warmup cancels it, and Bob stays at the new x of 21.5.
        saw(host.run("move Bob 21 64 0"), "[Bob] Essentials » Teleport cancelled.");
        startHome("Carol");
        saw(host.run("damage Carol 1"), "[Carol] Essentials » Teleport cancelled.");
        startHome("Dave");
        // Dave quits mid-warmup and rejoins only after 2.5 seconds, so his x of 20.5 below shows
        // the pending teleport did not run for him.
        host.run("quit Dave");
        startHome("Erin");
        host.run("die Erin");
        host.run("wait 2.5");
        host.run("join Dave");
        assertEquals(21.5, at("Bob").getX());
        assertEquals(20.5, at("Carol").getX());
        assertEquals(20.5, at("Dave").getX());
        assertEquals(20.5, at("Erin").getX());
    }

    @Test
    void adminsSkipWarmupAndCooldown() {
        host.run("op Frank");
        // An op teleports at once, with no warmup line, and can /home again right away with no
        // cooldown.
        saw(startHome("Frank"), "[Frank] Essentials » Welcome home to home.");
        host.run("move Frank 20 64 0");
        saw(host.run("Frank: /home"), "[Frank] Essentials » Welcome home to home.");
    }
}
