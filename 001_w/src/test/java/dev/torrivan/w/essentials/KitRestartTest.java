package dev.torrivan.w.essentials;

import static dev.torrivan.w.kernel.HostLines.saw;

import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.standin.Host;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Kits and their cooldowns are stored: a restart keeps both. */
class KitRestartTest {

    @Test
    void kitsAndCooldownsSurviveARestart(@TempDir Path dir) throws Exception {
        try (Host host = HostLines.bundle(dir)) {
            host.run("op Kim");
            host.run("hold Kim STONE 2");
            host.run("Kim: /createkit weekly 7d");
            saw(host.run("Lou: /kit weekly"), "[Lou] Essentials » You received the weekly kit.");
        }
        try (Host host = HostLines.bundle(dir)) {
            // The kits are read from storage after enable, off the main thread.
            host.run("wait 1");
            saw(host.run("Lou: /kit weekly"), "[Lou] Essentials » You can claim the weekly kit again in 6d23h");
        }
    }
}
