/*
 * Keeps homes, warps and one default spawn in memory maps that mirror SQL tables, and copies every
 * change to the database and the journal. The constructor runs the schema migrations through
 * WStorage, then loadAll fills the caches, and ready() completes after both. Each mutator changes
 * the cache first, records a journal event, then returns the storage write future, so readers see
 * a change before it is persisted. With a null storage everything stays in memory and the futures
 * complete at once; with a null journal, recording is skipped.
 */
package dev.torrivan.w.essentials;

import dev.torrivan.w.api.JournalEvent;
import dev.torrivan.w.api.JournalService;
import dev.torrivan.w.api.WStorage;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;

/**
 * Essentials's storage: its own tables in the shared W database, the
 * write-through caches over them, and the journal vocabulary.
 */
final class EssentialsStore {

	/** Essentials's schema history; never edit a shipped step. */
	static final List<String> MIGRATIONS = List.of(
			"""
			CREATE TABLE w_essentials_homes (
			  player_uuid TEXT NOT NULL,
			  name TEXT NOT NULL,
			  world_uuid TEXT NOT NULL,
			  world_key TEXT NOT NULL,
			  x REAL NOT NULL,
			  y REAL NOT NULL,
			  z REAL NOT NULL,
			  yaw REAL NOT NULL,
			  pitch REAL NOT NULL,
			  PRIMARY KEY (player_uuid, name)) WITHOUT ROWID;
			CREATE TABLE w_essentials_warps (
			  name TEXT PRIMARY KEY,
			  world_uuid TEXT NOT NULL,
			  world_key TEXT NOT NULL,
			  x REAL NOT NULL,
			  y REAL NOT NULL,
			  z REAL NOT NULL,
			  yaw REAL NOT NULL,
			  pitch REAL NOT NULL) WITHOUT ROWID;
			CREATE TABLE w_essentials_spawns (
			  id TEXT PRIMARY KEY,
			  world_uuid TEXT NOT NULL,
			  world_key TEXT NOT NULL,
			  x REAL NOT NULL,
			  y REAL NOT NULL,
			  z REAL NOT NULL,
			  yaw REAL NOT NULL,
			  pitch REAL NOT NULL) WITHOUT ROWID;
			""",
			"""
			CREATE TABLE w_essentials_profiles (
			  player_uuid TEXT PRIMARY KEY,
			  nick TEXT,
			  social_spy INTEGER NOT NULL DEFAULT 0,
			  vanished INTEGER NOT NULL DEFAULT 0,
			  muted_until INTEGER NOT NULL DEFAULT 0,
			  mute_reason TEXT) WITHOUT ROWID;
			CREATE TABLE w_essentials_ignores (
			  player_uuid TEXT NOT NULL,
			  ignored_uuid TEXT NOT NULL,
			  PRIMARY KEY (player_uuid, ignored_uuid)) WITHOUT ROWID;
			CREATE TABLE w_essentials_kits (
			  name TEXT PRIMARY KEY,
			  items BLOB NOT NULL,
			  cooldown_seconds INTEGER NOT NULL,
			  restricted INTEGER NOT NULL DEFAULT 0) WITHOUT ROWID;
			CREATE TABLE w_essentials_kit_uses (
			  player_uuid TEXT NOT NULL,
			  kit TEXT NOT NULL,
			  used_at INTEGER NOT NULL,
			  PRIMARY KEY (player_uuid, kit)) WITHOUT ROWID;
			""");

	/** A player-independent location: world referenced with its persistent UUID and namespaced key. */
	record SavedLoc(UUID worldUuid, String worldKey, double x, double y, double z,
					float yaw, float pitch) {
		/**
		 * The location must carry a world, because w is dereferenced without a check.
		 */
		static SavedLoc of(Location loc) {
			World w = loc.getWorld();
			return new SavedLoc(w.getUID(), w.getKey().asString(),
					loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
		}

		/**
		 * Looks the world up by UUID first and falls back to the namespaced key only when that
		 * finds nothing; if neither resolves, for example because the world is not loaded, the
		 * result is empty.
		 */
		Optional<Location> resolve() {
			World w = worldUuid == null ? null : Bukkit.getWorld(worldUuid);
			if (w == null && worldKey != null) {
				// fromString returns null for a malformed key, and that case also ends in an empty
				// result.
				NamespacedKey key = NamespacedKey.fromString(worldKey);
				if (key != null) {
					w = Bukkit.getWorld(key);
				}
			}
			return w == null ? Optional.empty()
					: Optional.of(new Location(w, x, y, z, yaw, pitch));
		}
	}

	private final WStorage storage;
	private final JournalService journal;

	/** Write-through caches, loaded once from the tables, mutated in place. */
	private final Map<UUID, Map<String, SavedLoc>> homes = new ConcurrentHashMap<>();

	/**
	 * Keys are names already passed through norm, so lookups must normalize too.
	 */
	private final Map<String, SavedLoc> warps = new ConcurrentHashMap<>();
	/**
	 * Volatile, so a value set by loadAll or setSpawn is seen by other threads; it stays null
	 * until a spawn is loaded or set.
	 */
	private volatile SavedLoc spawn;

	/**
	 * Completes when the schema steps have run; ready depends on it.
	 */
	private final CompletableFuture<Void> migrated;
	private final CompletableFuture<Void> ready;

	EssentialsStore(WStorage storage, JournalService journal) {
		this.storage = storage;
		this.journal = journal;
		if (storage != null) {
			// thenApply drops migrate's result so the future fits Void.
			this.migrated = storage.migrate("w-essentials", MIGRATIONS).thenApply(n -> null);
			// Loading is chained after migration so the tables exist before they are queried.
			this.ready = migrated.thenCompose(v -> loadAll());
		} else {
			// Without storage there is nothing to migrate or load, so both futures are already
			// complete.
			this.migrated = CompletableFuture.completedFuture(null);
			this.ready = migrated;
		}
	}

	/** Completes once migration + the caches are loaded. */
	CompletableFuture<Void> ready() {
		return ready;
	}

	/** Completes once migration has applied. */
	CompletableFuture<Void> migrated() {
		return migrated;
	}

	WStorage storage() {
		return storage;
	}

	// ----- load ---------------------------------------------------------------

	private CompletableFuture<Void> loadAll() {
		// Adds rows into the existing maps rather than replacing them, so it relies on running
		// once, from the constructor. A row whose UUID text does not parse makes UUID.fromString
		// throw, and that fails the ready future.
		return storage.read(c -> {
			try (PreparedStatement ps = c.prepareStatement(
					"SELECT player_uuid, name, world_uuid, world_key, x, y, z, yaw, pitch FROM w_essentials_homes");
					ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					UUID id = UUID.fromString(rs.getString(1));
					String name = rs.getString(2);
					SavedLoc loc = readLoc(rs, 3);
					// Groups rows by player, creating each player's inner map on first sight.
					homes.computeIfAbsent(id, k -> new ConcurrentHashMap<>()).put(name, loc);
				}
			}
			try (PreparedStatement ps = c.prepareStatement(
					"SELECT name, world_uuid, world_key, x, y, z, yaw, pitch FROM w_essentials_warps");
					ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					warps.put(rs.getString(1), readLoc(rs, 2));
				}
			}
			// Only the row with id 'default' is used, the same id that setSpawn writes.
			try (PreparedStatement ps = c.prepareStatement(
					"SELECT world_uuid, world_key, x, y, z, yaw, pitch FROM w_essentials_spawns WHERE id = 'default'");
					ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					spawn = readLoc(rs, 1);
				}
			}
			return null;
		});
	}

	/** Reads a {@link SavedLoc} from {@code world_uuid, world_key, x, y, z, yaw, pitch} at {@code col}. */
	private static SavedLoc readLoc(ResultSet rs, int col) throws SQLException {
		// col is the position of world_uuid and the next six columns follow in order; for homes
		// readLoc(rs, 3) reads columns 3 to 9.
		return new SavedLoc(UUID.fromString(rs.getString(col)), rs.getString(col + 1),
				rs.getDouble(col + 2), rs.getDouble(col + 3), rs.getDouble(col + 4),
				rs.getFloat(col + 5), rs.getFloat(col + 6));
	}

	// ----- homes ----------------------------------------------------------------

	static String norm(String name) {
		// Trims and lowercases with Locale.ROOT so casing does not depend on the server locale; "
		// Home " becomes "home".
		return name.trim().toLowerCase(java.util.Locale.ROOT);
	}

	static boolean validName(String name) {
		// Checks the raw input, not the normalized one, so " home" with a leading space is
		// rejected; allowed are 1 to 24 letters, digits, underscores or hyphens.
		return name != null && name.matches("[A-Za-z0-9_-]{1,24}");
	}

	Map<String, SavedLoc> homesOf(UUID player) {
		// Returns the live cache map, not a copy, so changes made through it bypass the database
		// and journal; a player with no homes gets an immutable empty map.
		return homes.getOrDefault(player, Map.of());
	}

	List<String> homeNames(UUID player) {
		// Copies the keys before sorting, so the cache is left untouched; names are already
		// lowercase, so the order is plain alphabetical.
		List<String> names = new java.util.ArrayList<>(homesOf(player).keySet());
		names.sort(Comparator.naturalOrder());
		return names;
	}

	Optional<SavedLoc> home(UUID player, String name) {
		// Normalizing the lookup makes "Base" and "base" find the same home.
		return Optional.ofNullable(homesOf(player).get(norm(name)));
	}

	CompletableFuture<Void> setHome(UUID player, String playerName, String name,
			SavedLoc loc, JournalEvent.Actor actor, String cause) {
		String key = norm(name);
		// The cache is updated before the write, so the home is usable even if the write future
		// later fails.
		homes.computeIfAbsent(player, k -> new ConcurrentHashMap<>()).put(key, loc);
		// The actor is who ran the action and the subject is the home's owner, who may differ.
		record("essentials.home.set", actor,
				new JournalEvent.Actor(player, playerName), cause, "{\"home\":\"" + key + "\"}");
		if (storage == null) {
			return CompletableFuture.completedFuture(null);
		}
		// The upsert replaces an existing row with the same player and normalized name, matching
		// the cache's put.
		return storage.write(c -> {
			try (PreparedStatement ps = c.prepareStatement("""
					INSERT INTO w_essentials_homes (player_uuid, name, world_uuid, world_key, x, y, z, yaw, pitch)
					VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
					ON CONFLICT (player_uuid, name) DO UPDATE SET
					  world_uuid = excluded.world_uuid, world_key = excluded.world_key,
					  x = excluded.x, y = excluded.y, z = excluded.z, yaw = excluded.yaw, pitch = excluded.pitch
					""")) {
				ps.setString(1, player.toString());
				ps.setString(2, key);
				bindLoc(ps, 3, loc);
				ps.executeUpdate();
				return null;
			}
		});
	}

	CompletableFuture<Boolean> deleteHome(UUID player, String playerName, String name,
			JournalEvent.Actor actor) {
		String key = norm(name);
		Map<String, SavedLoc> map = homes.get(player);
		// When there is no such home, nothing is recorded or written and the result is false.
		if (map == null || map.remove(key) == null) {
			return CompletableFuture.completedFuture(false);
		}
		record("essentials.home.delete", actor,
				new JournalEvent.Actor(player, playerName), "/delhome " + key, "{\"home\":\"" + key + "\"}");
		if (storage == null) {
			return CompletableFuture.completedFuture(true);
		}
		return storage.write(c -> {
			try (PreparedStatement ps = c.prepareStatement(
					"DELETE FROM w_essentials_homes WHERE player_uuid = ? AND name = ?")) {
				ps.setString(1, player.toString());
				ps.setString(2, key);
				ps.executeUpdate();
				// Returns true even if the row was already absent, since the cache removal decided
				// success.
				return true;
			}
		});
	}

	// ----- warps ----------------------------------------------------------------

	List<String> warpNames() {
		// Copied and sorted the same way as homeNames.
		List<String> names = new java.util.ArrayList<>(warps.keySet());
		names.sort(Comparator.naturalOrder());
		return names;
	}

	Optional<SavedLoc> warp(String name) {
		return Optional.ofNullable(warps.get(norm(name)));
	}

	CompletableFuture<Void> setWarp(String name, SavedLoc loc, JournalEvent.Actor actor, String cause) {
		String key = norm(name);
		warps.put(key, loc);
		// Warps belong to no player, so the journal event has no subject.
		record("essentials.warp.set", actor, null, cause, "{\"warp\":\"" + key + "\"}");
		if (storage == null) {
			return CompletableFuture.completedFuture(null);
		}
		return storage.write(c -> {
			try (PreparedStatement ps = c.prepareStatement("""
					INSERT INTO w_essentials_warps (name, world_uuid, world_key, x, y, z, yaw, pitch)
					VALUES (?, ?, ?, ?, ?, ?, ?, ?)
					ON CONFLICT (name) DO UPDATE SET
					  world_uuid = excluded.world_uuid, world_key = excluded.world_key,
					  x = excluded.x, y = excluded.y, z = excluded.z, yaw = excluded.yaw, pitch = excluded.pitch
					""")) {
				ps.setString(1, key);
				bindLoc(ps, 2, loc);
				ps.executeUpdate();
				return null;
			}
		});
	}

	CompletableFuture<Boolean> deleteWarp(String name, JournalEvent.Actor actor) {
		String key = norm(name);
		// A missing warp yields false with no journal entry or write.
		if (warps.remove(key) == null) {
			return CompletableFuture.completedFuture(false);
		}
		record("essentials.warp.delete", actor, null, "/delwarp " + key, "{\"warp\":\"" + key + "\"}");
		if (storage == null) {
			return CompletableFuture.completedFuture(true);
		}
		return storage.write(c -> {
			try (PreparedStatement ps = c.prepareStatement(
					"DELETE FROM w_essentials_warps WHERE name = ?")) {
				ps.setString(1, key);
				ps.executeUpdate();
				return true;
			}
		});
	}

	// ----- spawn ----------------------------------------------------------------

	Optional<SavedLoc> spawn() {
		return Optional.ofNullable(spawn);
	}

	CompletableFuture<Void> setSpawn(SavedLoc loc, JournalEvent.Actor actor) {
		// Replaces the cached spawn before persisting, as the other setters do.
		spawn = loc;
		record("essentials.spawn.set", actor, null, "/setspawn", "{\"world\":\"" + loc.worldKey() + "\"}");
		if (storage == null) {
			return CompletableFuture.completedFuture(null);
		}
		return storage.write(c -> {
			// The fixed id 'default' makes this a single-row upsert, which is the row loadAll
			// reads back.
			try (PreparedStatement ps = c.prepareStatement("""
					INSERT INTO w_essentials_spawns (id, world_uuid, world_key, x, y, z, yaw, pitch)
					VALUES ('default', ?, ?, ?, ?, ?, ?, ?)
					ON CONFLICT (id) DO UPDATE SET
					  world_uuid = excluded.world_uuid, world_key = excluded.world_key,
					  x = excluded.x, y = excluded.y, z = excluded.z, yaw = excluded.yaw, pitch = excluded.pitch
					""")) {
				bindLoc(ps, 1, loc);
				ps.executeUpdate();
				return null;
			}
		});
	}

	/**
	 * Binds seven parameters from col in the same column order readLoc reads, so the two must
	 * change together.
	 */
	private static void bindLoc(PreparedStatement ps, int col, SavedLoc loc) throws SQLException {
		ps.setString(col, loc.worldUuid().toString());
		ps.setString(col + 1, loc.worldKey());
		ps.setDouble(col + 2, loc.x());
		ps.setDouble(col + 3, loc.y());
		ps.setDouble(col + 4, loc.z());
		ps.setFloat(col + 5, loc.yaw());
		ps.setFloat(col + 6, loc.pitch());
	}

	// ----- journal --------------------------------------------------------------

	/** Compact JSON object from key/value pairs; pairs with a null value are skipped. */
	static String json(String... keysAndValues) {
		// Reads arguments as key, value pairs; an odd trailing key is ignored. Example: json("a",
		// "1", "b", null) gives {"a":"1"}.
		StringBuilder out = new StringBuilder("{");
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			if (keysAndValues[i + 1] == null) {
				continue;
			}
			// A length above 1 means a pair was already written after the opening brace, so a
			// separator is needed.
			if (out.length() > 1) {
				out.append(',');
			}
			out.append(quote(keysAndValues[i])).append(':').append(quote(keysAndValues[i + 1]));
		}
		return out.append('}').toString();
	}

	private static String quote(String s) {
		StringBuilder out = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			switch (ch) {
				case '"' -> out.append("\\\"");
				case '\\' -> out.append("\\\\");
				case '\n' -> out.append("\\n");
				default -> {
					if (ch < 0x20) {
						out.append(String.format("\\u%04x", (int) ch));
					} else {
						out.append(ch);
					}
				}
			}
		}
		return out.append('"').toString();
	}

	void record(String type, JournalEvent.Actor actor, JournalEvent.Actor subject,
			String cause, String afterJson) {
		// Events with no earlier state pass a null before value.
		record(type, actor, subject, cause, null, afterJson);
	}

	void record(String type, JournalEvent.Actor actor, JournalEvent.Actor subject,
			String cause, String beforeJson, String afterJson) {
		// Events are filed under the "w-essentials" source; with no journal the call does nothing.
		if (journal != null) {
			journal.record("w-essentials",
					new JournalEvent(type, actor, subject, cause, beforeJson, afterJson));
		}
	}
}
