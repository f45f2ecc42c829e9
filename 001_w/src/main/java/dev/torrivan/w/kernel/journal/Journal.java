/*
 * Records state-changing events into an SQLite table that a one-time migration creates, and reads
 * and prunes them later. Inserts run either as their own storage.write call or on a caller's
 * connection inside an open transaction, and each returns the new row id. Before and after state
 * strings must parse as JSON objects and are stored compacted. Each row is timestamped from the
 * injected clock when it is built. Queries and prunes wait for the migration future. recent builds
 * a parameterized query filtered by type prefix and player, newest first.
 */
package dev.torrivan.w.kernel.journal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.Strictness;

import dev.torrivan.w.api.JournalEvent;
import dev.torrivan.w.api.JournalService;
import dev.torrivan.w.api.WStorage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import org.bukkit.plugin.Plugin;

/**
 * The journal of state-changing events, stored in the {@code w_journal} table. Rows are
 * append-only by a trigger, so no code path can amend what was recorded.
 */
public final class Journal implements JournalService {

    /**
     * The trigger blocks UPDATE only. DELETE stays possible, which prune relies on. The index on
     * "at" serves pruning, and the uuid indexes serve recent's player filter.
     */
    static final List<String> MIGRATIONS = List.of("""
            CREATE TABLE w_journal (
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              at INTEGER NOT NULL,
              module TEXT NOT NULL,
              type TEXT NOT NULL,
              actor TEXT NOT NULL,
              actor_uuid TEXT,
              subject TEXT,
              subject_uuid TEXT,
              cause TEXT NOT NULL,
              state_before TEXT,
              state_after TEXT);
            CREATE INDEX w_journal_at ON w_journal (at);
            CREATE INDEX w_journal_actor ON w_journal (actor_uuid);
            CREATE INDEX w_journal_subject ON w_journal (subject_uuid);
            CREATE TRIGGER w_journal_append_only BEFORE UPDATE ON w_journal
            BEGIN
              SELECT RAISE(ABORT, 'the W journal is append-only; record a new event instead');
            END;
            """);

    /** Rows deleted per {@link WStorage#write} call. */
    static final int PRUNE_BATCH = 5_000;

    /** Strict parser for the before/after state JSON. */
    private static final Gson STRICT = new GsonBuilder().setStrictness(Strictness.STRICT).create();

    /** What {@code recent} accepts as a type: lowercase words joined by dots. */
    private static final Pattern TYPE_FILTER = Pattern.compile("[a-z0-9_]+(\\.[a-z0-9_]+)*");

    /**
     * Shared by recent's SELECT. entry reads columns by name, so this order is not relied on.
     */
    private static final String COLUMNS =
            "id, at, module, type, actor, actor_uuid, subject, subject_uuid, cause, state_before, state_after";

    private final WStorage storage;
    private final Clock clock;
    private final CompletableFuture<Integer> ready;

    public Journal(WStorage storage, Clock clock) {
        this.storage = storage;
        this.clock = clock;
        // The migration starts at construction. Its future gates reads, prunes and the failure
        // check in record.
        this.ready = storage.migrate("w-journal", MIGRATIONS);
    }

    /** Completes once the migration has run. */
    public CompletableFuture<Integer> ready() {
        return ready;
    }

    @Override
    public CompletableFuture<Long> record(Plugin module, JournalEvent event) {
        return record(module.getName(), event);
    }

    @Override
    public CompletableFuture<Long> record(String module, JournalEvent event) {
        // The row is built first, so invalid state JSON throws at once, before the journal's
        // availability is checked.
        Row row = row(module, event);
        if (ready.isCompletedExceptionally()) {
            // the table is known to be absent; fail with a clear message instead of an SQL error
            return CompletableFuture
                    .failedFuture(new IllegalStateException("the W journal is unavailable because its table could not be created; see the startup log"));
        }
        return storage.write(c -> insert(c, row));
    }

    @Override
    public long record(Connection connection, Plugin module, JournalEvent event) throws SQLException {
        return record(connection, module.getName(), event);
    }

    @Override
    public long record(Connection connection, String module, JournalEvent event) throws SQLException {
        Row row = row(module, event);
        // A caller inside WStorage.write owns the transaction that carries this row.
        if (connection.getAutoCommit()) {
            throw new IllegalStateException("record(connection, ...) belongs inside WStorage.write");
        }
        return insert(connection, row);
    }

    @Override
    public CompletableFuture<List<Entry>> recent(String type, UUID player, int limit) {
        // Rejected before any query is built. The limit is bound as a parameter later.
        if (limit < 1 || limit > 1000) {
            throw new IllegalArgumentException("limit must be between 1 and 1000, got " + limit);
        }
        // the filter is also used as a GLOB prefix, so only plain dotted words are accepted
        if (type != null && !TYPE_FILTER.matcher(type).matches()) {
            throw new IllegalArgumentException("journal type filter \"" + type
                    + "\" must be lowercase dotted words, like economy");
        }
        StringBuilder sql = new StringBuilder("SELECT " + COLUMNS + " FROM w_journal WHERE 1 = 1");
        List<Object> args = new ArrayList<>();
        if (type != null) {
            // Matches the type itself or any dotted subtype. For example, "economy" matches
            // "economy" and "economy.deposit" but not "economyx". GLOB is case-sensitive.
            sql.append(" AND (type = ? OR type GLOB ?)");
            args.add(type);
            args.add(type + ".*");
        }
        if (player != null) {
            // A player matches as either actor or subject.
            sql.append(" AND (actor_uuid = ? OR subject_uuid = ?)");
            args.add(player.toString());
            args.add(player.toString());
        }
        // Ids grow with each insert, so descending id gives newest first.
        sql.append(" ORDER BY id DESC LIMIT ?");
        args.add(limit);
        // If the migration failed, the returned future fails with that cause and no query runs.
        return ready.thenCompose(v -> storage.read(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
                for (int i = 0; i < args.size(); i++) {
                    ps.setObject(i + 1, args.get(i));
                }
                List<Entry> out = new ArrayList<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(entry(rs));
                    }
                }
                return out;
            }
        }));
    }

    /**
     * Deletes rows older than {@code keep} and returns how many went.
     */
    public CompletableFuture<Integer> prune(Duration keep) {
        // Example: clock at 1,000,000 ms and keep of 10 minutes (600,000 ms) give a cutoff of
        // 400,000. Rows with at below that are deleted.
        long cutoff = clock.millis() - keep.toMillis();
        return ready.thenCompose(v -> prune(cutoff, 0));
    }

    /**
     * One statement per {@link WStorage#write} call, chained until a batch comes back short, so no
     * single DELETE holds the writer for the whole backlog.
     */
    private CompletableFuture<Integer> prune(long cutoff, int deleted) {
        // Example: 12,000 old rows are deleted in batches of 5,000, 5,000 and 2,000, for a total
        // of 12,000. Exactly 5,000 old rows take a second call that deletes 0.
        return storage.write(c -> {
            // SQLite has no LIMIT on DELETE without SQLITE_ENABLE_UPDATE_DELETE_LIMIT, so the
            // batch size is applied in the subquery instead
            try (PreparedStatement ps = c
                    .prepareStatement("DELETE FROM w_journal WHERE id IN (SELECT id FROM w_journal WHERE at < ? LIMIT ?)")) {
                ps.setLong(1, cutoff);
                ps.setInt(2, PRUNE_BATCH);
                return ps.executeUpdate();
            }
        }).thenCompose(n -> n < PRUNE_BATCH
                ? CompletableFuture.completedFuture(deleted + n)
                : prune(cutoff, deleted + n));
    }

    /** Timestamps the event and validates its before and after state. */
    private Row row(String module, JournalEvent event) {
        // The timestamp is taken when the row is built, not when the insert runs.
        return new Row(clock.millis(), module, event,
                state(event.before(), "before", event.type()), state(event.after(), "after", event.type()));
    }

    /**
     * Returns the state as compact JSON, rejecting anything that is not a JSON object.
     */
    private static String state(String json, String which, String type) {
        if (json == null) {
            return null;
        }
        JsonElement parsed;
        try {
            // A strict parse: malformed or lenient-only JSON throws and is treated as unparsed.
            parsed = STRICT.fromJson(json, JsonElement.class);
        } catch (JsonParseException e) {
            parsed = null;
        }
        // JSON null, arrays and primitives such as 5 are rejected, as well as unparsable text.
        if (parsed == null || !parsed.isJsonObject()) {
            // The message shows at most 80 characters of the input, followed by "..." when longer.
            String shown = json.length() > 80 ? json.substring(0, 80) + "..." : json;
            throw new IllegalArgumentException(type + " " + which
                    + " state must be a JSON object, like {\"balance\":5}, got: " + shown);
        }
        // Stored compacted: { "a" : 1 } becomes {"a":1}.
        return parsed.toString();
    }

    private record Row(long at, String module, JournalEvent event, String before, String after) {
    }

    /**
     * The actor must be non-null, since its name is read directly. The subject may be null,
     * leaving both subject columns null.
     */
    private static long insert(Connection c, Row r) throws SQLException {
        JournalEvent e = r.event();
        // RETURNING hands back this statement's id (SQLite 3.35+)
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO w_journal (at, module, type, actor, actor_uuid, subject, subject_uuid, cause, state_before, state_after)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) RETURNING id")) {
            ps.setLong(1, r.at());
            ps.setString(2, r.module());
            ps.setString(3, e.type());
            ps.setString(4, e.actor().name());
            ps.setString(5, uuid(e.actor()));
            ps.setString(6, e.subject() == null ? null : e.subject().name());
            ps.setString(7, e.subject() == null ? null : uuid(e.subject()));
            ps.setString(8, e.cause());
            ps.setString(9, r.before());
            ps.setString(10, r.after());
            try (ResultSet rs = ps.executeQuery()) {
                // RETURNING yields exactly one row for the single inserted row.
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    private static String uuid(JournalEvent.Actor actor) {
        return actor.uuid() == null ? null : actor.uuid().toString();
    }

    private static Entry entry(ResultSet rs) throws SQLException {
        // A row without a subject name reads back with no subject at all.
        JournalEvent.Actor subject = rs.getString("subject") == null ? null
                : actor(rs.getString("subject"), rs.getString("subject_uuid"));
        JournalEvent event = new JournalEvent(
                rs.getString("type"),
                actor(rs.getString("actor"), rs.getString("actor_uuid")),
                subject,
                rs.getString("cause"),
                rs.getString("state_before"),
                rs.getString("state_after"));
        return new Entry(rs.getLong("id"), Instant.ofEpochMilli(rs.getLong("at")),
                rs.getString("module"), event);
    }

    private static JournalEvent.Actor actor(String name, String uuid) {
        // A stored uuid is parsed back. A null column stays a null uuid.
        return new JournalEvent.Actor(uuid == null ? null : UUID.fromString(uuid), name);
    }
}
