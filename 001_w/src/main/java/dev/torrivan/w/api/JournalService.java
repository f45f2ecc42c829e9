/*
 * Records journal events for a module and reads recent ones back. Each record call has an
 * asynchronous form and a form that runs on a caller-supplied JDBC connection, so the write can
 * share that connection with the caller's other statements. The module-name overloads throw unless
 * an implementation overrides them.
 */
package dev.torrivan.w.api;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.plugin.Plugin;

public interface JournalService {
    record Entry(long id, Instant at, String module, JournalEvent event) {}

    CompletableFuture<Long> record(Plugin owner, JournalEvent event);

    default CompletableFuture<Long> record(String moduleName, JournalEvent event) {
        throw new UnsupportedOperationException("This JournalService does not support named module recording");
    }

    long record(Connection connection, Plugin owner, JournalEvent event) throws SQLException;

    default long record(Connection connection, String moduleName, JournalEvent event) throws SQLException {
        throw new UnsupportedOperationException("This JournalService does not support named module recording");
    }

    CompletableFuture<List<Entry>> recent(String type, UUID player, int limit);
}
