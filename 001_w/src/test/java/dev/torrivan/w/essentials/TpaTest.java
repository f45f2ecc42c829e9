/*
 * Drives teleport requests through host lines on one shared server whose essentials config sets
 * both request expiry and send cooldown to 5 seconds. Each test sends lines as named players, then
 * checks the printed lines with saw and the resulting positions with at. Pending requests, toggles
 * and cooldowns carry from one line to the next within a test, so the order of steps matters.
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

/** Teleport requests through the bundle in the stand-in server; they expire after 5 seconds. */
class TpaTest extends SharedHost {

    @BeforeAll
    static void start() throws IOException {
        // Files are given as path then text pairs and written before the bundle starts, so the
        // 5-second values apply from the first request.
        host = HostLines.bundle(dir, "plugins/w-kernel/essentials/config.yml",
                "tpa:\n  expire-seconds: 5\n  cooldown-seconds: 5\n");
    }

    @Test
    void requestAcceptDenyAndToggle() {
        host.run("move Alice 50 64 50");
        List<String> out = host.run("Bob: /tpa Alice");
        saw(out, "[Bob] Essentials » Request sent to Alice; it expires in 5 seconds.");
        saw(out, "[Alice] Essentials » Bob wants to teleport to you. [Accept] [Deny]");
        saw(host.run("Alice: /tpaccept"), "[Bob] Essentials » Alice accepted your request.");
        // Bob ends at Alice's x: a move to block 50 puts her at 50.5.
        assertEquals(50.5, at("Bob").getX());
        host.run("Carol: /tpahere Alice");
        // /tpdeny names Carol, so her request is picked out of those pending for Alice.
        saw(host.run("Alice: /tpdeny Carol"), "[Carol] Essentials » Alice denied your request.");
        saw(host.run("Alice: /tptoggle"), "[Alice] Essentials » You no longer accept teleport requests.");
        saw(host.run("Dave: /tpa Alice"), "[Dave] Essentials » Alice does not accept teleport requests.");
        host.run("Alice: /tptoggle");
        host.run("move Dave -20 64 0");
        // With /tpahere the direction flips: Alice is asked to go to Dave, so after she accepts
        // she moves to his x of -19.5 (block -20 plus 0.5).
        saw(host.run("Dave: /tpahere Alice"), "[Alice] Essentials » Dave wants you to teleport to them.");
        host.run("Alice: /tpaccept Dave");
        assertEquals(-19.5, at("Alice").getX());
    }

    @Test
    void requestsExpireAndSendingHasACooldown() {
        host.run("join Frank");
        host.run("Erin: /tpa Frank");
        // The second send inside the 5-second cooldown is refused; only the tail of the message is
        // matched, so the seconds shown don't matter.
        saw(host.run("Erin: /tpa Frank"), "more seconds before doing that again.");
        // 5.5 seconds is past the 5-second expiry, so Frank has nothing left to accept.
        host.run("wait 5.5");
        saw(host.run("Frank: /tpaccept"), "[Frank] Essentials » You have no pending teleport request.");
    }
}
