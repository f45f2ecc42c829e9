/*
 * Starts the essentials module as its own plugin beside the bundle, whose copy of it is off, and
 * checks that it is listed as a module, handles messages, kits and staff commands, and writes its
 * config under its own plugin folder.
 */
package dev.torrivan.w.essentials;

import static dev.torrivan.w.kernel.HostLines.saw;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.standin.Host;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** WEssentialsPlugin on its own beside the bundle, with the bundle's essentials module off. */
class StandaloneEssentialsTest {

    @Test
    void runsTheModuleBesideTheBundle(@TempDir Path dir) throws Exception {
        try (Host host = HostLines.standalone(dir, "essentials")) {
            saw(host.run("/wplugins modules"), "[CONSOLE]  - w-essentials 0.1.0");
            host.run("join Ray");
            saw(host.run("Sue: /msg Ray hi"), "[Ray] [Sue -> me] hi");
            // No kits exist yet, so a player is told none are available.
            saw(host.run("Sue: /kit"), "[Sue] Essentials » There are no kits for you.");
            host.run("op Tia");
            saw(host.run("Tia: /fly"), "[Tia] Essentials » You can fly now.");
            assertTrue(Files.isRegularFile(dir.resolve("plugins/w-essentials/config.yml")));
        }
    }
}
