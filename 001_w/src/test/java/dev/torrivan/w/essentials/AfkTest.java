package dev.torrivan.w.essentials;

import static dev.torrivan.w.essentials.MessagingTest.saw;

import dev.torrivan.w.standin.Host;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /afk and /seen through the bundle, with the default config (auto-AFK after five minutes). */
class AfkTest {

    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() {
        host = new Host(dir, List.of(Path.of("target/classes")));
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    @Test
    void afkIsToldToAllWarnsSendersAndEndsOnActivity() {
        host.run("join Ben");
        var out = host.run("Ada: /afk");
        saw(out, "[Ben] Ada is now AFK.");
        saw(out, "[CONSOLE] Ada is now AFK.");
        saw(host.run("Ben: /msg Ada hi"), "[Ben] Essentials » Ada is AFK and may not answer.");
        saw(host.run("Ada: back"), "[Ben] Ada is no longer AFK.");
        host.run("Ada: /afk");
        saw(host.run("Ada: /afk"), "[Ada] Ada is no longer AFK.");
    }

    @Test
    void seenTellsOnlineAwayOfflineAndUnknown() {
        host.run("join Cy");
        saw(host.run("Dee: /seen Cy"), "[Dee] Essentials » Cy is online now.");
        host.run("Cy: /afk");
        saw(host.run("Dee: /seen Cy"), "[Dee] Essentials » Cy is online, AFK for ");
        host.run("quit Cy");
        saw(host.run("Dee: /seen Cy"), "[Dee] Essentials » Cy was last seen ");
        saw(host.run("Dee: /seen Nobody"), "[Dee] Essentials » No player named Nobody has played here.");
    }
}
