/*
 * Holds per-player Profile records and ignore sets in concurrent maps, loaded once from two tables
 * after the migration future completes and then served from memory. update and toggleIgnore change
 * memory synchronously, then queue the matching SQL through WStorage.write, so callers see new
 * values at once while disk catches up. Callers should wait on ready() before trusting the maps;
 * with null storage the maps start empty and nothing persists.
 */
package dev.torrivan.w.essentials;

import dev.torrivan.w.api.WStorage;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

/**
 * Per-player state that is not configuration: nicknames, social spy, vanish and chat mutes, plus ignore
 * lists. Writes update memory in the caller's order and flush to the async store; reads never block on disk.
 */
final class Profiles {

  /** a player's durable flags. */
  record Profile(String nick, boolean socialSpy, boolean vanished, long mutedUntil, String muteReason) {

    /**
     * The default for unknown players. Its mutedUntil of 0 makes muted() false for any positive
     * time.
     */
    static final Profile EMPTY = new Profile(null, false, false, 0L, null);

    /**
     * The comparison is strict: with mutedUntil 5000 and now 5000, the mute has already expired.
     */
    boolean muted(long nowMillis) { return mutedUntil > nowMillis; }

    /**
     * Profile is immutable; each with* copy changes one field, and update stores the whole new
     * record.
     */
    Profile withNick(String newNick) { return new Profile(newNick, socialSpy, vanished, mutedUntil, muteReason); }

    Profile withSpy(boolean spy) { return new Profile(nick, spy, vanished, mutedUntil, muteReason); }

    Profile withVanished(boolean hidden) { return new Profile(nick, socialSpy, hidden, mutedUntil, muteReason); }

    Profile withMute(long until, String reason) { return new Profile(nick, socialSpy, vanished, until, reason); }
  }

  private final WStorage storage;
  private final Map<UUID, Profile> profiles = new ConcurrentHashMap<>();
  /** who ignores whom. */
  private final Map<UUID, Set<UUID>> ignores = new ConcurrentHashMap<>();
  private final CompletableFuture<Void> ready;

  /** {@code migrated} is the schema chain's end; null storage means memory-only. */
  Profiles(WStorage storage, CompletableFuture<Void> migrated) {
    this.storage = storage;
    // thenCompose runs load only after the migration completes; if the migration future fails,
    // ready fails without loading.
    this.ready = storage == null ? migrated : migrated.thenCompose(ignored -> load());
  }

  CompletableFuture<Void> ready() { return ready; }

  private CompletableFuture<Void> load() {
    // Rows fill the maps from inside the read callback, and integer flag columns read as true when
    // nonzero.
    return storage.read(conn -> {
      try (PreparedStatement ps = conn.prepareStatement(
          "SELECT player_uuid, nick, social_spy, vanished, muted_until, mute_reason FROM w_essentials_profiles");
           ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          profiles.put(UUID.fromString(rs.getString(1)), new Profile(
              rs.getString(2), rs.getInt(3) != 0, rs.getInt(4) != 0, rs.getLong(5), rs.getString(6)));
        }
      }
      try (PreparedStatement ps = conn.prepareStatement(
          "SELECT player_uuid, ignored_uuid FROM w_essentials_ignores")) {
        try (ResultSet rs = ps.executeQuery()) {
          while (rs.next()) {
            // newKeySet gives sets that tolerate concurrent add and remove.
            ignores.computeIfAbsent(UUID.fromString(rs.getString(1)), key -> ConcurrentHashMap.newKeySet())
                .add(UUID.fromString(rs.getString(2)));
          }
        }
      }
      return null;
    });
  }

  /**
   * Never returns null, and looking up an unknown player inserts nothing.
   */
  Profile get(UUID player) { return profiles.getOrDefault(player, Profile.EMPTY); }

  /** every known profile. */
  Map<UUID, Profile> all() { return profiles; }

  /** compute-merges a change and flushes it. */
  Profile update(UUID player, UnaryOperator<Profile> change) {
    // compute applies the change atomically for that key, passing EMPTY for unknown players. The
    // queued write reads the profile when it runs, so the last write holds the newest change and
    // disk matches memory.
    Profile next = profiles.compute(player, (id, old) -> change.apply(old == null ? Profile.EMPTY : old));
    if (storage != null) {
      // The full row is always written as an upsert, so a first change inserts the row and later
      // ones overwrite every column.
      storage.write(conn -> {
        try (PreparedStatement ps = conn.prepareStatement("""
            INSERT INTO w_essentials_profiles (player_uuid, nick, social_spy, vanished, muted_until, mute_reason)
            VALUES (?, ?, ?, ?, ?, ?)
            ON CONFLICT (player_uuid) DO UPDATE SET nick = excluded.nick, social_spy = excluded.social_spy,
              vanished = excluded.vanished, muted_until = excluded.muted_until, mute_reason = excluded.mute_reason
            """)) {
          Profile row = get(player);
          ps.setString(1, player.toString());
          ps.setString(2, row.nick());
          ps.setInt(3, row.socialSpy() ? 1 : 0);
          ps.setInt(4, row.vanished() ? 1 : 0);
          ps.setLong(5, row.mutedUntil());
          ps.setString(6, row.muteReason());
          ps.executeUpdate();
        }
        return null;
      });
    }
    return next;
  }

  boolean ignores(UUID who, UUID other) {
    Set<UUID> set = ignores.get(who);
    return set != null && set.contains(other);
  }

  /**
   * With no entry this returns an immutable empty set; otherwise it returns the live set.
   */
  Set<UUID> ignored(UUID who) { return ignores.getOrDefault(who, Set.of()); }

  /** flips the ignore; returns whether the target is now ignored. */
  boolean toggleIgnore(UUID who, UUID other) {
    // Un-ignoring the last target leaves an empty set in place rather than removing the key.
    Set<UUID> set = ignores.computeIfAbsent(who, id -> ConcurrentHashMap.newKeySet());
    // add returning false means the target was already there, so the call removes it instead: the
    // first toggle returns true, the second returns false.
    boolean now = set.add(other);
    if (!now) set.remove(other);
    if (storage != null) {
      storage.write(conn -> {
        try (PreparedStatement ps = conn.prepareStatement(now
            ? "INSERT OR IGNORE INTO w_essentials_ignores (player_uuid, ignored_uuid) VALUES (?, ?)"
            : "DELETE FROM w_essentials_ignores WHERE player_uuid = ? AND ignored_uuid = ?")) {
          ps.setString(1, who.toString());
          ps.setString(2, other.toString());
          ps.executeUpdate();
        }
        return null;
      });
    }
    return now;
  }
}
