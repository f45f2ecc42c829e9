package dev.torrivan.w.rules;

import static dev.torrivan.w.kernel.HostLines.saw;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.standin.Host;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** WRulesPlugin on its own beside the bundle, with the bundle's rules module off. */
class WRulesPluginTest {

    @Test
    void runsTheModuleBesideTheBundle(@TempDir Path dir) throws Exception {
        try (Host host = HostLines.standalone(dir, "rules")) {
            saw(host.run("/wplugins modules"), "[CONSOLE]  - w-rules 0.1.0");
            saw(host.run("Ann: /rules"), "[Ann] Rules » The rules on this server:");
            saw(HostLines.run(host, "/rules preset cozy apply", "Applied"), "[CONSOLE] Rules » Applied the cozy preset.");
            saw(host.run("Ann: /pvp"), "[Ann] Rules » Your PvP is now on.");
            assertTrue(Files.readString(dir.resolve("plugins/w-rules/config.yml")).contains("mode: choice"));
            assertFalse(Files.exists(dir.resolve("plugins/w-kernel/rules")));
        }
    }
}
