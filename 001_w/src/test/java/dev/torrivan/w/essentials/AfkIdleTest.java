package dev.torrivan.w.essentials;

import static dev.torrivan.w.kernel.HostLines.notSaw;
import static dev.torrivan.w.kernel.HostLines.saw;

import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.standin.Host;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Auto-AFK and the AFK kick, with one idle second to go AFK and two more to be kicked. */
class AfkIdleTest {

    @Test
    void idlePlayersGoAfkAndAreKickedUnlessExempt(@TempDir Path dir) throws Exception {
        try (Host host = HostLines.bundle(dir, "plugins/w-kernel/essentials/config.yml",
                "afk:\n  auto-afk-seconds: 1\n  kick-after-seconds: 2\n")) {
            host.run("op Olga");
            var out = HostLines.run(host, "join Ivy", "[Ivy/kick] You were AFK for too long.");
            saw(out, "[CONSOLE] Ivy is now AFK.");
            saw(out, "[CONSOLE] Olga is now AFK.");
            saw(out, "[Ivy/kick] You were AFK for too long.");
            // Olga went AFK first, but ops are exempt from the kick.
            notSaw(out, "[Olga/kick]");
            saw(host.run("Olga: still here"), "[CONSOLE] Olga is no longer AFK.");
        }
    }
}
