package dev.torrivan.w.kernel;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrivan.w.standin.Host;
import dev.torrivan.w.standin.StandinServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;

/**
 * For the job tests: starts the bundle in the stand-in server, runs host lines (waiting for the
 * reply of async work rather than for a fixed time) and asserts on what they printed.
 */
public final class HostLines {

    /** The bundle: its built classes, with its plugin.yml. */
    public static final Path BUNDLE = Path.of("target/classes");

    private HostLines() {
    }

    /** Writes the files (each a path in the server folder, then its text), then starts the bundle there. */
    public static Host bundle(Path dir, String... files) throws IOException {
        return bundle(dir, List.of(BUNDLE), files);
    }

    /** Writes the files as above, then starts these plug-ins: stand-ins before the bundle, add-ons after it. */
    public static Host bundle(Path dir, List<Path> plugins, String... files) throws IOException {
        for (int i = 0; i < files.length; i += 2) {
            Path file = dir.resolve(files[i]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, files[i + 1]);
        }
        return new Host(dir, plugins);
    }

    /** The bundle with modules.{@code module} off, beside the standalone plug-in w-{@code module}. */
    public static Host standalone(Path dir, String module) throws IOException {
        return bundle(dir, List.of(BUNDLE, Path.of("src/main/standalone/w-" + module)),
                "plugins/w-kernel/config.yml", "modules:\n  " + module + ": false\n");
    }

    /** Runs the lines in turn and returns all they printed. */
    public static List<String> runAll(Host host, String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            out.addAll(host.run(line));
        }
        return out;
    }

    /** The lines printed since the line ran, once one of them contains {@code until} (at most 10 s). */
    public static List<String> run(Host host, String line, String until) throws InterruptedException {
        int from = ((StandinServer) Bukkit.getServer()).output().size();
        host.run(line);
        return since(from, until);
    }

    /** The lines printed from line number {@code from} on, once one of them contains {@code until} (at most 10 s). */
    public static List<String> since(int from, String until) throws InterruptedException {
        StandinServer server = (StandinServer) Bukkit.getServer();
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            List<String> all = server.output();
            List<String> out = all.subList(from, all.size());
            if (out.stream().anyMatch(l -> l.contains(until)) || System.currentTimeMillis() > end) {
                return out;
            }
            Thread.sleep(50);
        }
    }

    /** Waits for what async work settles, and fails if it has not within 15 s. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15_000; !done.getAsBoolean(); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    /** Asserts that some printed line contains the text. */
    public static void saw(List<String> out, String text) {
        assertTrue(out.stream().anyMatch(line -> line.contains(text)), () -> "no \"" + text + "\" in\n"
                + String.join("\n", out));
    }

    /** Asserts that no printed line contains the text. */
    public static void notSaw(List<String> out, String text) {
        assertFalse(out.stream().anyMatch(line -> line.contains(text)), () -> "\"" + text + "\" in\n"
                + String.join("\n", out));
    }

    /** Asserts that these whole lines were printed. */
    public static void sawLines(List<String> out, String... lines) {
        assertTrue(out.containsAll(List.of(lines)), () -> String.join("\n", out));
    }

    /** Where the online player stands. */
    public static Location at(String name) {
        return Bukkit.getPlayerExact(name).getLocation();
    }

    /** The stand-in server's UUID for a player name, as the player has it online and offline. */
    public static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8));
    }
}
