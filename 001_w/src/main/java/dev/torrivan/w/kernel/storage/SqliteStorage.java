package dev.torrivan.w.kernel.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import dev.torrivan.w.api.WStorage;
import dev.torrivan.w.kernel.text.Messages;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.translation.Argument;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

/**
 * The one database the kernel owns. Two thread pools over one SQLite file:
 * a single writer thread, so writes never contend inside the process, and a
 * few reader threads that run in parallel. WAL journaling lets the readers
 * run while the writer works.
 *
 * <p>Migrations run on the writer, each in its own transaction, and never
 * go backwards: a module whose recorded migration count is ahead of what
 * the installed jar carries is refused, and a recorded migration whose
 * checksum no longer matches what it shipped with is refused too.
 */
public final class SqliteStorage implements WStorage, AutoCloseable {
    /**
     * The pool size is derived from this count, so changing it changes both.
     */
    private static final int READERS = 3;
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final Path file;
    /** Whether w.db was made by this start; its migrations then need no backup. */
    private final boolean fresh;
    private final Logger log;
    private final HikariDataSource pool;
    /**
     * Daemon threads do not hold the JVM open; close() is what waits for queued writes.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(
            Thread.ofPlatform().name("w-storage-write").daemon().factory());
    private final ExecutorService readers = Executors.newFixedThreadPool(READERS,
            Thread.ofPlatform().name("w-storage-read-", 1).daemon().factory());

    public SqliteStorage(Path file, Logger log) {
        this.file = file.toAbsolutePath();
        this.fresh = !Files.exists(this.file);
        this.log = log;
        try {
            Files.createDirectories(this.file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException("could not create " + this.file.getParent(), e);
        }

        var sqlite = new SQLiteConfig();
        sqlite.setJournalMode(SQLiteConfig.JournalMode.WAL);
        // In WAL mode, NORMAL syncs less often. A commit can be lost on power failure, but the
        // file stays consistent.
        sqlite.setSynchronous(SQLiteConfig.SynchronousMode.NORMAL);
        // A connection waits up to 5000 ms for a lock before failing as busy.
        sqlite.setBusyTimeout(5000);
        // SQLite leaves foreign keys off per connection; setting it here applies it to every
        // pooled connection.
        sqlite.enforceForeignKeys(true);
        // IMMEDIATE makes a transaction take the write lock up front.
        sqlite.setTransactionMode(SQLiteConfig.TransactionMode.IMMEDIATE);

        var source = new SQLiteDataSource(sqlite);
        source.setUrl("jdbc:sqlite:" + this.file);

        var config = new HikariConfig();
        config.setPoolName("w-storage");
        config.setDataSource(source);
        // Readers plus the one writer.
        config.setMaximumPoolSize(READERS + 1);
        this.pool = new HikariDataSource(config);
    }

    @Override
    public <T> CompletableFuture<T> read(SqlWork<T> work) {
        return run(readers, work);
    }

    @Override
    public <T> CompletableFuture<T> write(SqlWork<T> work) {
        // Each write is one transaction on the single writer thread. If it fails, all of it rolls
        // back.
        return run(writer, conn -> inTransaction(conn, work));
    }

    @Override
    public CompletableFuture<Integer> migrate(String module, List<String> migrations) {
        // A blank name throws at once instead of returning a failed future.
        if (module == null || module.isBlank()) {
            throw new IllegalArgumentException("module name is blank");
        }
        // The list is copied before queuing, so changes the caller makes afterwards do not reach
        // the run.
        var copy = List.copyOf(migrations);
        return run(writer, conn -> migrate(conn, module, copy));
    }

    public CompletableFuture<String> describe() {
        return read(conn -> "SQLite " + scalar(conn, "SELECT sqlite_version()")
                + " (sqlite-jdbc " + conn.getMetaData().getDriverVersion() + "), "
                + scalar(conn, "PRAGMA journal_mode") + " journal");
    }

    @Override
    public void close() {
        // shutdown refuses new tasks but still runs queued ones; later calls get the failed future
        // from run().
        writer.shutdown();
        readers.shutdown();
        try {
            // Pending writes get time to finish; readers get less.
            if (!writer.awaitTermination(30, TimeUnit.SECONDS)) {
                log.severe(Messages.plain(Component.translatable("w-kernel.storage.lost-writes")));
            }
            readers.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The pool closes only after both executors have been waited on.
        pool.close();
    }

    private <T> CompletableFuture<T> run(ExecutorService on, SqlWork<T> work) {
        try {
            return CompletableFuture.supplyAsync(() -> {
                // The connection goes back to the pool after every task, including failed ones.
                try (var conn = pool.getConnection()) {
                    return work.run(conn);
                } catch (SQLException e) {
                    // Completes the future exceptionally with the SQLException as the cause.
                    throw new CompletionException(e);
                }
            }, on);
        } catch (RejectedExecutionException e) {
            // A call after close() gets a failed future instead of an exception.
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "W storage is closed because the W Kernel is disabled"));
        }
    }

    private static <T> T inTransaction(Connection conn, SqlWork<T> work) throws SQLException {
        conn.setAutoCommit(false);
        try {
            T result = work.run(conn);
            conn.commit();
            return result;
        } catch (Throwable t) {
            try {
                conn.rollback();
            } catch (SQLException rollback) {
                t.addSuppressed(rollback);
            }
            throw t;
        } finally {
            // Autocommit is restored so the connection returns to the pool in its default state.
            conn.setAutoCommit(true);
        }
    }

    private int migrate(Connection conn, String module, List<String> migrations)
            throws SQLException {
        try (var st = conn.createStatement()) {
            // Runs on every call; after the first, IF NOT EXISTS makes it a no-op.
            st.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS w_migrations (
                      module TEXT NOT NULL,
                      version INTEGER NOT NULL,
                      checksum TEXT NOT NULL,
                      applied_at INTEGER NOT NULL,
                      PRIMARY KEY (module, version))""");
        }

        var applied = new HashMap<Integer, String>();
        try (var ps = conn.prepareStatement(
                "SELECT version, checksum FROM w_migrations WHERE module = ?")) {
            ps.setString(1, module);
            try (var rs = ps.executeQuery()) {
                while (rs.next()) applied.put(rs.getInt(1), rs.getString(2));
            }
        }

        // The highest applied version, or 0 when nothing has run.
        int newest = applied.isEmpty() ? 0 : Collections.max(applied.keySet());
        // For example, 5 recorded migrations against a jar carrying 4 is refused before anything
        // changes.
        if (newest > migrations.size()) {
            throw new SQLException(module + " data in w.db is at migration " + newest
                    + ", but this build of " + module + " only has " + migrations.size()
                    + "; install the newer build again or restore a backup from backups/.");
        }
        for (var done : applied.entrySet()) {
            // Versions are 1-based: version v is migrations.get(v - 1).
            if (!checksum(migrations.get(done.getKey() - 1)).equals(done.getValue())) {
                throw new SQLException(module + " migration " + done.getKey()
                        + " changed after it ran on this server; ship the change as a"
                        + " new migration instead of editing an old one.");
            }
        }

        // Gaps count as pending: applied {1, 3} with 4 migrations gives [2, 4], run in ascending
        // order.
        var pending = IntStream.rangeClosed(1, migrations.size())
                .filter(v -> !applied.containsKey(v)).boxed().toList();
        if (pending.isEmpty()) return 0;

        // Back up first when w.db already holds data; a fresh database has
        // nothing to lose.
        if (!fresh && hasTables(conn)) backup(conn, module, pending.getFirst());

        // Each version commits on its own. A failure stops at that version, earlier ones stay
        // recorded, and the next call resumes there.
        for (int version : pending) {
            String sql = migrations.get(version - 1);
            try {
                inTransaction(conn, tx -> {
                    try (var st = tx.createStatement()) {
                        st.executeUpdate(sql);
                    }
                    try (var ps = tx.prepareStatement(
                            "INSERT INTO w_migrations VALUES (?, ?, ?, ?)")) {
                        ps.setString(1, module);
                        ps.setInt(2, version);
                        // Records the checksum of the exact text that ran; later calls compare
                        // against it.
                        ps.setString(3, checksum(sql));
                        ps.setLong(4, System.currentTimeMillis());
                        ps.executeUpdate();
                    }
                    return null;
                });
            } catch (SQLException e) {
                throw new SQLException(module + " migration " + version
                        + " failed and was rolled back: " + e.getMessage(), e);
            }
        }
        // For pending [2, 4] this logs "2-4", spanning first to last even across a gap.
        String versions = pending.size() == 1 ? "" + pending.getFirst()
                : pending.getFirst() + "-" + pending.getLast();
        log.info(Messages.plain(Component.translatable("w-kernel.storage.migrated",
                Argument.string("module", module), Argument.string("versions", versions))));
        // The number of migrations run, 0 when none were pending.
        return pending.size();
    }

    /** Whether w.db already holds module data. The migration-record table
     *  itself does not count. */
    private static boolean hasTables(Connection conn) throws SQLException {
        // LIMIT 1 stops at the first matching table; null means none exist.
        return scalar(conn, "SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT LIKE 'sqlite_%' AND name <> 'w_migrations'"
                + " LIMIT 1") != null;
    }

    /**
     * Keeps a copy of {@code w.db} before a migration changes it.
     *
     * <p>{@code VACUUM INTO} writes one consistent file while readers keep
     * running.
     *
     * <p>A backup that fails makes the migration not run.
     */
    private void backup(Connection conn, String module, int before) throws SQLException {
        String failed = "could not back up w.db before " + module + " migration "
                + before + ", so it did not run: ";
        // The module name is not trusted as a file name.
        String base = "w-" + LocalDateTime.now().format(STAMP)
                + "-" + module.replaceAll("[^A-Za-z0-9_-]", "_")
                + "-before-v" + before;
        var dir = file.resolveSibling("backups");
        var target = dir.resolve(base + ".db");
        try {
            Files.createDirectories(dir);
            // If the name is taken, -2, -3 and so on are appended until a free name is found.
            int i = 2;
            while (Files.exists(target)) target = dir.resolve(base + "-" + i++ + ".db");
        } catch (IOException e) {
            throw new SQLException(failed + e, e);
        }
        try (var st = conn.createStatement()) {
            // Single quotes are doubled because the path sits inside an SQL string literal.
            st.executeUpdate("VACUUM INTO '"
                    + target.toString().replace("'", "''") + "'");
        } catch (SQLException e) {
            throw new SQLException(failed + e.getMessage(), e);
        }
        log.info(Messages.plain(Component.translatable("w-kernel.storage.backup",
                Argument.string("file", target.getFileName().toString()),
                Argument.string("module", module), Argument.numeric("version", before))));
    }

    private static String scalar(Connection conn, String sql) throws SQLException {
        try (var st = conn.createStatement(); var rs = st.executeQuery(sql)) {
            // The first column of the first row, or null when there are no rows.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** SHA-256 over the stripped statement with normalised line endings, so a
     *  file checked out with CRLF still matches the one that shipped with the jar. */
    static String checksum(String sql) {
        try {
            // Line endings and surrounding whitespace are normalised, so only those differences
            // leave the checksum unchanged. The result is 64 lowercase hex characters.
            var bytes = sql.replace("\r\n", "\n").strip().getBytes(StandardCharsets.UTF_8);
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("every JVM has SHA-256", e);
        }
    }
}
