/*
 * Checks /afk and /seen on one shared bundle host with the default config. The tests read what
 * other players and the console are told when someone goes AFK, returns, or is looked up.
 */
package dev.torrivan.w.essentials;

import static dev.torrivan.w.kernel.HostLines.saw;

import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.kernel.SharedHost;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /afk and /seen through the bundle, with the default config (auto-AFK after five minutes). */
class AfkTest extends SharedHost {

    @BeforeAll
    static void start() throws Exception {
        // With the default five-minute auto-AFK, nobody goes AFK on their own while these tests
        // run.
        host = HostLines.bundle(dir);
    }

    @Test
    void afkIsToldToAllWarnsSendersAndEndsOnActivity() {
        host.run("join Ben");
        var out = host.run("Ada: /afk");
        // Going AFK is told to other players and to the console alike.
        saw(out, "[Ben] Ada is now AFK.");
        saw(out, "[CONSOLE] Ada is now AFK.");
        // The sender of a /msg, not the AFK player, gets the warning.
        saw(host.run("Ben: /msg Ada hi"), "[Ben] Essentials » Ada is AFK and may not answer.");
        // A plain chat line counts as activity and ends AFK.
        saw(host.run("Ada: back"), "[Ben] Ada is no longer AFK.");
        host.run("Ada: /afk");
        // A second /afk turns AFK off again.
        saw(host.run("Ada: /afk"), "[Ada] Ada is no longer AFK.");
    }

    @Test
    void seenTellsOnlineAwayOfflineAndUnknown() {
        host.run("join Cy");
        saw(host.run("Dee: /seen Cy"), "[Dee] Essentials » Cy is online now.");
        host.run("Cy: /afk");
        // The message changes from "online now" to the AFK time once Cy is AFK.
        saw(host.run("Dee: /seen Cy"), "[Dee] Essentials » Cy is online, AFK for ");
        host.run("quit Cy");
        // After the quit, /seen reports the last time Cy was seen.
        saw(host.run("Dee: /seen Cy"), "[Dee] Essentials » Cy was last seen ");
        saw(host.run("Dee: /seen Nobody"), "[Dee] Essentials » No player named Nobody has played here.");
    }
}
