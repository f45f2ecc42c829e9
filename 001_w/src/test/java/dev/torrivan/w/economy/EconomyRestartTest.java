/*
 * Runs the economy on servers of its own. The first test stops a bundle host, reads its SQLite
 * journal directly, then starts a second host on the same folder to check that balances survive.
 * The second test runs the standalone economy plugin and checks that it keeps its config in its
 * own folder.
 */
package dev.torrivan.w.economy;

import static dev.torrivan.w.kernel.HostLines.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.standin.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs that need a server of their own: a restart on the same data, and the standalone plug-in. */
class EconomyRestartTest {

    @Test
    void balancesAndJournalSurviveARestart(@TempDir Path dir) throws Exception {
        // No starting-balance config is given here, so Alice ends with 40 − 15 = 25 and Bob with
        // 15, both starting from zero.
        try (Host host = HostLines.bundle(dir)) {
            host.run("join Bob");
            host.run("join Alice");
            host.run("/eco give Alice 40");
            saw(host.run("Alice: /pay Bob 15"), "You paid 15.00 coins to Bob.");
        }
        // The journal is read only after the try block has closed the first host, straight from
        // plugins/w-kernel/w.db.
        List<String> journal = new ArrayList<>();
        try (var db = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/w-kernel/w.db"));
                var rows = db.createStatement().executeQuery(
                        "SELECT type, actor, subject, cause FROM w_journal WHERE module = 'w-economy' ORDER BY id")) {
            while (rows.next()) {
                journal.add(rows.getString(1) + " " + rows.getString(2) + " " + rows.getString(3) + " " + rows.getString(4));
            }
        }
        // Each transfer records the actor, the subject, and as its cause the command line that
        // moved the money; the console counts as the actor for /eco give.
        assertEquals(List.of("economy.transfer CONSOLE Alice /eco give Alice 40",
                "economy.transfer Alice Bob /pay Bob 15"), journal);
        // A second host on the same folder must read back the balances the first one stored.
        try (Host host = HostLines.bundle(dir)) {
            saw(host.run("Alice: /balance"), "[Alice] Economy » Your balance is 25.00 coins.");
            saw(host.run("Bob: /balance"), "[Bob] Economy » Your balance is 15.00 coins.");
        }
    }

    @Test
    void standalonePluginBesideTheBundle(@TempDir Path dir) throws Exception {
        try (Host host = HostLines.standalone(dir, "economy")) {
            host.run("join Bob");
            host.run("join Alice");
            host.run("/eco give Alice 10");
            // Again from zero: Alice gets 10 and pays 4, leaving 6.00, and Bob ends with 4.00.
            saw(host.run("Alice: /pay Bob 4"),
                    "[Alice] Economy » You paid 4.00 coins to Bob. Your balance is 6.00 coins.");
            saw(host.run("Bob: /balance"), "[Bob] Economy » Your balance is 4.00 coins.");
        }
        // The standalone plug-in keeps its config in its own folder.
        assertTrue(Files.isRegularFile(dir.resolve("plugins/w-economy/config.yml")));
    }
}
