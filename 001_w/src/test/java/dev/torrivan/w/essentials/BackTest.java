package dev.torrivan.w.essentials;

import static dev.torrivan.w.essentials.HomeTest.at;
import static dev.torrivan.w.essentials.HomeTest.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.torrivan.w.standin.Host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /back through the bundle in the stand-in server, without its cooldown. */
class BackTest {

    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() throws IOException {
        Files.writeString(Files.createDirectories(dir.resolve("plugins/w-kernel/essentials")).resolve("config.yml"),
                "back:\n  cooldown-seconds: 0\n");
        host = new Host(dir, List.of(Path.of("target/classes")));
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    @Test
    void backAfterATeleportAndAfterDeath() {
        saw(host.run("Alice: /back"), "[Alice] Essentials » You have no previous location to go back to.");
        host.run("Alice: /sethome");
        host.run("move Alice 60 64 60");
        host.run("Alice: /home");
        assertEquals(0.5, at("Alice").getX());
        saw(host.run("Alice: /back"), "[Alice] Essentials » Back where you were.");
        assertEquals(60.5, at("Alice").getX());
        host.run("move Alice -30 64 -30");
        host.run("die Alice");
        host.run("respawn Alice");
        assertEquals(0.5, at("Alice").getX());
        host.run("Alice: /back");
        assertEquals(-29.5, at("Alice").getX());
    }
}
