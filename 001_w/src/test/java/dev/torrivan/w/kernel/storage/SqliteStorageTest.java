/*
 * Tests migrations in SqliteStorage. Once through the whole bundle, to see a backup taken before
 * migrating an existing database, and once directly, to see an edited migration or a database
 * ahead of the build refused. migrate returns a future of how many migrations it ran for the
 * module.
 */
package dev.torrivan.w.kernel.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.standin.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqliteStorageTest {

    @Test
    void migrationsOnAnExistingDatabaseRunAfterABackupInBackups(@TempDir Path dir) throws Exception {
        Path data = dir.resolve("plugins/w-kernel");
        // The first start has economy off, so its database exists without w-economy's tables; the
        // host is closed at once.
        HostLines.bundle(dir, "plugins/w-kernel/config.yml", "modules:\n  economy: false\n").close();
        // A database made by this start has nothing to lose.
        assertFalse(Files.exists(data.resolve("backups")));

        // With the config gone, economy is on at the next start, so its migrations run on the
        // existing database.
        Files.delete(data.resolve("config.yml"));
        List<String> out;
        try (Host host = HostLines.bundle(dir)) {
            out = HostLines.since(0, "Ran w-economy migration 1-2.");
        }
        // The backup name holds a timestamp, so it is matched by pattern, and the captured name
        // must be a non-empty file in backups.
        Matcher backup = Pattern.compile("\\[LOG INFO w-kernel] Backed up the database to (w-\\d{8}-\\d{6}-w-economy-before-v1\\.db)"
                + " before w-economy migration 1\\.").matcher(String.join("\n", out));
        assertTrue(backup.find(), out::toString);
        assertTrue(Files.size(data.resolve("backups").resolve(backup.group(1))) > 0);
    }

    @Test
    void aMigrationEditedAfterItRanOrADatabaseAheadOfTheBuildIsRefused(@TempDir Path dir) {
        SqliteStorage storage = new SqliteStorage(dir.resolve("w.db"), Logger.getAnonymousLogger());
        try {
            // On a fresh file the one statement runs and migrate reports 1.
            assertEquals(1, storage.migrate("w-test", List.of("CREATE TABLE t (a INTEGER)")).join());
            // Only line endings and surrounding blanks may differ.
            assertEquals(0, storage.migrate("w-test", List.of("CREATE TABLE t (a INTEGER)\r\n")).join());
            // Changing an applied migration fails the future, and join wraps the cause in
            // CompletionException.
            String edited = assertThrows(CompletionException.class,
                    () -> storage.migrate("w-test", List.of("CREATE TABLE t (b INTEGER)")).join()).getCause().getMessage();
            assertTrue(edited.startsWith("w-test migration 1 changed after it ran on this server"), edited);
            // An empty list while the database is at migration 1 puts the database ahead of the
            // build, which is refused.
            String ahead = assertThrows(CompletionException.class,
                    () -> storage.migrate("w-test", List.of()).join()).getCause().getMessage();
            assertTrue(ahead.startsWith("w-test data in w.db is at migration 1, but this build of w-test only has 0"), ahead);
        } finally {
            // In finally, so the storage is closed even when an assertion fails.
            storage.close();
        }
    }
}
