package dev.torrivan.w.essentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrivan.w.standin.Host;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Homes through the bundle in the stand-in server with the default config (3 homes each). */
class HomeTest {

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

    /** Asserts that some printed line contains the text. */
    static void saw(List<String> out, String text) {
        assertTrue(out.stream().anyMatch(line -> line.contains(text)), () -> "no \"" + text + "\" in\n"
                + String.join("\n", out));
    }

    /** Where the online player stands. */
    static Location at(String name) {
        return Bukkit.getPlayerExact(name).getLocation();
    }

    @Test
    void setListGoAndDelete() {
        host.run("move Alice 10 64 20");
        saw(host.run("Alice: /sethome Base"), "[Alice] Essentials » Home base set (1/3).");
        host.run("move Alice 0 64 0");
        List<String> out = host.run("Alice: /homes");
        saw(out, "[Alice] Essentials » Your homes (1/3): base");
        saw(out, "[Alice] button 1: base");
        saw(host.run("click Alice 1"), "[Alice] Essentials » Welcome home to base.");
        assertEquals(10.5, at("Alice").getX());
        assertEquals(20.5, at("Alice").getZ());
        // The dialog's form sets a home through /sethome.
        host.run("Alice: /homes");
        saw(host.run("click Alice 2"), "[Alice] input 1: Home name");
        host.run("input Alice 1 mine");
        saw(host.run("click Alice 1"), "[Alice] Essentials » Home mine set (2/3).");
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
        saw(host.run("Bob: /sethome four"), "Home four set (4/5).");
        saw(host.run("Bob: /sethome a.b"), "[Bob] Essentials » Names are 1 to 24 letters, digits, _ or -.");
        saw(host.run("Bob: /sethome " + "x".repeat(25)), "Names are 1 to 24");
        saw(host.run("Bob: /homes"), "Your homes (4/5): four, home, three, two");
    }
}
