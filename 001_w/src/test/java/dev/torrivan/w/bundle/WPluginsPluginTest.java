/*
 * Runs the bundled kernel plug-in on its default config and exercises its /wplugins jobs. Covered
 * are the module list, the version line, reload with good and bad values, the daily journal prune,
 * the main-thread debug guard and shutdown. One host and server serve the whole class. Tests that
 * edit a config delete the edited files and reload in a finally block, so the next test meets the
 * default text again. Shutdown is ordered last because it closes the shared host.
 */
package dev.torrivan.w.bundle;

import static dev.torrivan.w.kernel.HostLines.notSaw;
import static dev.torrivan.w.kernel.HostLines.sawLines;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrivan.w.api.WKernel;
import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.kernel.SharedHost;
import dev.torrivan.w.standin.StandinServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The bundle in the stand-in server with its default config, and the kernel's /wplugins jobs. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WPluginsPluginTest extends SharedHost {

    /**
     * The kernel's data folder, holding its configs, language files and w.db.
     */
    static Path data;
    static StandinServer server;

    @BeforeAll
    static void start() throws IOException {
        host = HostLines.bundle(dir);
        // Cast once so tests can read the server's output and run code on its main thread.
        server = (StandinServer) Bukkit.getServer();
        data = dir.resolve("plugins/w-kernel");
    }

    /**
     * Looked up by its plugin.yml name so tests can inspect the kernel's runtime config.
     */
    private static WPluginsPlugin plugin() {
        return (WPluginsPlugin) server.getPluginManager().getPlugin("w-kernel");
    }

    /**
     * A plain text replace: if the from text is missing, the file stays unchanged and the later
     * assertion fails.
     */
    private static void edit(Path file, String from, String to) throws IOException {
        Files.writeString(file, Files.readString(file).replace(from, to));
    }

    /** What the console is told; the modules' migrations may still be logging meanwhile. */
    private static List<String> console(String line) {
        // Only console replies are kept, so log lines that arrive meanwhile cannot break an exact
        // list match.
        return host.run(line).stream().filter(l -> l.startsWith("[CONSOLE]")).toList();
    }

    @Test
    void startsWithItsFourModules() {
        notSaw(server.output(), "Error occurred while enabling");
        // The exact list shows each of the four modules once, sorted by name, with the API range
        // it asked for.
        assertEquals(List.of(
                "[CONSOLE]  - w-claims 0.1.0 (needs w-api ^0.1.0)",
                "[CONSOLE]  - w-economy 0.1.0 (needs w-api ^0.1.0)",
                "[CONSOLE]  - w-essentials 0.1.0 (needs w-api ^0.1.0)",
                "[CONSOLE]  - w-rules 0.1.0 (needs w-api ^0.1.0)"),
                console("/wplugins modules"));
    }

    @Test
    void versionForTheConsoleAndEveryPlayer() {
        String version = "W Kernel 0.1.0, API 0.1.0, on Paper 1.21.10.";
        assertEquals(List.of("[CONSOLE] WPlugins » " + version), console("/wplugins"));
        assertEquals(List.of("[CONSOLE] WPlugins » " + version), console("/wplugins version"));
        // Players get the same line, so the command needs no permission.
        sawLines(host.run("Alice: /wplugins version"), "[Alice] WPlugins » " + version);
    }

    @Test
    void reloadRereadsEveryFileAndKeepsTheDefaultsForABadValue() throws Exception {
        Path lang = data.resolve("lang/en_us.properties");
        try {
            edit(data.resolve("config.yml"), "keep-days: 90", "keep-days: 30");
            // Renaming the theme changes the prefix on every later message, hence "Kernel »"
            // below.
            edit(data.resolve("theme.yml"), "name: \"WPlugins\"", "name: \"Kernel\"");
            Files.createDirectories(lang.getParent());
            // A language file in the data folder overrides the kernel's text for this key, tags
            // included.
            Files.writeString(lang, "w-kernel.reload.done=<prefix><good>Reread.\n");
            sawLines(HostLines.run(host, "/wplugins reload", "Reread."), "[CONSOLE] Kernel » Reread.");
            // The new keep-days value reaches the running config, not just the file.
            assertEquals(30, plugin().runtime().hostConfig().journal().keepDays());

            // -1 falls outside the allowed 0 to 36500, so the kernel config fails to load.
            edit(data.resolve("config.yml"), "keep-days: 30", "keep-days: -1");
            // A non-number in a module config is reported separately, with its own file path.
            edit(data.resolve("economy/config.yml"), "decimals: 2", "decimals: lots");
            List<String> out = HostLines.run(host, "/wplugins reload", "Reloaded with errors");
            assertTrue(out.stream().anyMatch(l -> l.startsWith("[CONSOLE] Kernel » w-kernel/config.yml:")
                    && l.contains("error: journal.keep-days must be from 0 to 36500, got -1")), out::toString);
            assertTrue(out.stream().anyMatch(l -> l.startsWith("[CONSOLE] Kernel » w-kernel/economy/config.yml:")
                    && l.contains(": error: ")), out::toString);
            // On an error the whole kernel config falls back to DEFAULTS; it does not keep the 30
            // loaded before.
            assertEquals(WPluginsConfig.DEFAULTS, plugin().runtime().hostConfig());
        } finally {
            Files.deleteIfExists(lang);
            // The edited files are deleted before the reload so that it writes them fresh; any
            // edit left behind would leak into later tests.
            Files.delete(data.resolve("config.yml"));
            Files.delete(data.resolve("theme.yml"));
            Files.delete(data.resolve("economy/config.yml"));
            HostLines.run(host, "/wplugins reload", "Reloaded the configs");
        }
    }

    @Test
    void theDailyJournalPruneRunsOnTheAsyncScheduler() throws Exception {
        // A row at time 1 lies far beyond the 90-day default, so the prune must delete it.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + data.resolve("w.db"))) {
            db.createStatement().executeUpdate("INSERT INTO w_journal (at, module, type, actor, cause)"
                    + " VALUES (1, 'w-test', 'test.old', 'CONSOLE', 'a row from 1970')");
        }
        // Firing the timers runs the prune; the run waits for its log line, since it finishes off
        // the main thread.
        List<String> out = HostLines.run(host, "timers", "journal events");
        sawLines(out, "[LOG INFO w-kernel] Deleted 1 journal events older than 90 days.");
    }

    @Test
    void debugGuardWarnsOnceThenFailRefusesStorageWorkOnTheMainThread() throws Exception {
        WKernel kernel = server.getServicesManager().load(WKernel.class);
        try {
            // The guard is off by default, so it is switched to warn and reloaded.
            edit(data.resolve("config.yml"), "debug-guard: off", "debug-guard: warn");
            HostLines.run(host, "/wplugins reload", "Reloaded the configs");
            // Only output after this point is counted.
            int from = server.output().size();
            // The same label checked twice on the main thread logs one warning, not two.
            server.onMain(() -> {
                kernel.assertOffTickThread("reading w.db");
                kernel.assertOffTickThread("reading w.db");
                return null;
            });
            List<String> out = server.output();
            assertEquals(1, out.subList(from, out.size()).stream()
                    .filter(l -> l.startsWith("[LOG WARNING w-kernel] Debug guard: reading w.db ran on a tick thread")).count());

            // In fail mode the same check throws instead, and onMain passes the exception on.
            edit(data.resolve("config.yml"), "debug-guard: warn", "debug-guard: fail");
            HostLines.run(host, "/wplugins reload", "Reloaded the configs");
            assertThrows(IllegalStateException.class, () -> server.onMain(() -> {
                kernel.assertOffTickThread("reading w.db");
                return null;
            }));
            // The test thread is not a tick thread, so the guard lets it pass.
            assertDoesNotThrow(() -> kernel.assertOffTickThread("reading w.db"));
        } finally {
            Files.delete(data.resolve("config.yml"));
            HostLines.run(host, "/wplugins reload", "Reloaded the configs");
        }
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void disablesCleanly() {
        // Only log lines from the shutdown are checked.
        int from = server.output().size();
        // Closing the host disables the bundle; the field is cleared because the host is closed
        // now.
        host.close();
        host = null;
        List<String> all = server.output();
        List<String> out = all.subList(from, all.size());
        sawLines(out, "[LOG INFO w-kernel] Disabling w-kernel v0.1.0");
        notSaw(out, "SEVERE");
        // The storage closed its last connection, which folds the write-ahead log back into w.db.
        assertFalse(Files.exists(data.resolve("w.db-wal")));
    }
}
