/*
 * Takes one warp through its life on a shared server with default configs: an op creates it, a
 * non-op lists, clicks and uses it, then the op deletes it and every lookup fails.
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

/** Warps through the bundle in the stand-in server: an op sets and deletes them, every player uses them. */
class WarpTest extends SharedHost {

    @BeforeAll
    static void start() throws IOException {
        host = HostLines.bundle(dir);
    }

    @Test
    void setListGoAndDelete() {
        host.run("op Alice");
        host.run("move Alice 30 64 -30");
        // The name is given as Shop but reported as shop, and later lines find it as shop.
        saw(host.run("Alice: /setwarp Shop"), "[Alice] Essentials » Warp shop set.");
        // For a non-op the command is reported as unknown rather than refused.
        saw(host.run("Bob: /setwarp mine"), "[Bob] Unknown command: setwarp");
        List<String> out = host.run("Bob: /warps");
        saw(out, "[Bob] Essentials » Warps: shop");
        // The listing also offers buttons numbered from 1, and click Bob 1 presses the first.
        saw(out, "[Bob] button 1: shop");
        saw(host.run("click Bob 1"), "[Bob] Essentials » Warped to shop.");
        // Both coordinates carry over: a warp set at block 30, -30 lands at x 30.5 and z -29.5.
        assertEquals(30.5, at("Bob").getX());
        assertEquals(-29.5, at("Bob").getZ());
        saw(host.run("Bob: /warp nope"), "[Bob] Essentials » There is no warp called nope.");
        saw(host.run("Alice: /delwarp shop"), "[Alice] Essentials » Warp shop deleted.");
        saw(host.run("Bob: /warp shop"), "There is no warp called shop.");
        saw(host.run("Bob: /warps"), "[Bob] Essentials » There are no warps yet.");
    }
}
