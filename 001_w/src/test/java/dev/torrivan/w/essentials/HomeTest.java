/*
 * Drives homes through chat commands on one shared host: setting, listing in a dialog, clicking to
 * teleport, filling the dialog's form, deleting, and the per-player limit and name rules. Each
 * test uses its own player, since the host and its stored homes are shared across tests.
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

/** Homes through the bundle in the stand-in server with the default config (3 homes each). */
class HomeTest extends SharedHost {

    @BeforeAll
    static void start() throws IOException {
        host = HostLines.bundle(dir);
    }

    @Test
    void setListGoAndDelete() {
        host.run("move Alice 10 64 20");
        // Names are stored in lower case, so Base is reported as base, and the count shows homes
        // used over the limit.
        saw(host.run("Alice: /sethome Base"), "[Alice] Essentials » Home base set (1/3).");
        host.run("move Alice 0 64 0");
        List<String> out = host.run("Alice: /homes");
        saw(out, "[Alice] Essentials » Your homes (1/3): base");
        saw(out, "[Alice] button 1: base");
        saw(host.run("click Alice 1"), "[Alice] Essentials » Welcome home to base.");
        // Teleporting lands on the block centre, so x 10 becomes 10.5 and z 20 becomes 20.5.
        assertEquals(10.5, at("Alice").getX());
        assertEquals(20.5, at("Alice").getZ());
        // The dialog's form sets a home through /sethome.
        host.run("Alice: /homes");
        // Button 2 of the home dialog opens a form whose first input is the home name.
        saw(host.run("click Alice 2"), "[Alice] input 1: Home name");
        host.run("input Alice 1 mine");
        saw(host.run("click Alice 1"), "[Alice] Essentials » Home mine set (2/3).");
        // Deleting matches names regardless of case, so BASE removes base.
        saw(host.run("Alice: /delhome BASE"), "[Alice] Essentials » Home base deleted.");
        saw(host.run("Alice: /home base"), "[Alice] Essentials » You have no home called base.");
    }

    @Test
    void limitAndNameCheck() {
        host.run("Bob: /sethome");
        host.run("Bob: /sethome two");
        saw(host.run("Bob: /sethome three"), "Home three set (3/3).");
        saw(host.run("Bob: /sethome four"), "[Bob] Essentials » You can have at most 3 homes. Delete one first.");
        // Moving a home is fine at the limit; w.essentials.homes.<n> raises it.
        saw(host.run("Bob: /sethome TWO"), "Home two set (3/3).");
        host.run("permit Bob w.essentials.homes.5");
        // The permission raises the limit to 5, so the fourth home shows 4/5.
        saw(host.run("Bob: /sethome four"), "Home four set (4/5).");
        saw(host.run("Bob: /sethome a.b"), "[Bob] Essentials » Names are 1 to 24 letters, digits, _ or -.");
        saw(host.run("Bob: /sethome " + "x".repeat(25)), "Names are 1 to 24");
        // The bare /sethome made a home named home; the list comes back sorted by name.
        saw(host.run("Bob: /homes"), "Your homes (4/5): four, home, three, two");
    }
}
