/*
 * Keeps every land claim, subclaim, trust grant, player group, bonus balance, claim name and claim
 * flag in memory, and saves each change to SQLite in the background. Reads never lock: they load
 * the volatile index once and work on that snapshot, which nothing mutates. A mutating method
 * takes the lock, validates, installs a new index through put, putGroup or a wholesale swap, and
 * queues a Change that writes the rows and a journal event on the same connection. queue starts at
 * most one pending flush, and submitFlush drains the whole pending list in one storage write,
 * putting it back at the head if that write fails. load runs the migrations and fills the maps.
 * restore reads expiry before-images back from the journal and re-adopts them.
 */
package dev.torrivan.w.claims;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.torrivan.w.api.GroupService;
import dev.torrivan.w.api.JournalEvent;
import dev.torrivan.w.api.JournalService;
import dev.torrivan.w.api.RegionService;
import dev.torrivan.w.api.WStorage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Serves regions and groups from one shared Index, so a group change and a claim change cannot see
 * different versions of each other's maps.
 */
final class Claims implements RegionService, GroupService {

    /**
     * Each string is one migration step, in schema order: the later ALTERs change tables made by
     * earlier entries, so a new schema change belongs in a new entry at the end. The parent
     * column's default 0 is what the code treats as "top-level claim". The flags default '' parses
     * to an empty flag set. The CHECK on the corners holds because create, subdivide and resize
     * always store min and max corners.
     */
    static final List<String> MIGRATIONS = List.of("CREATE TABLE claims_claims (\n" +
            "  id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "  world TEXT NOT NULL,\n" +
            "  owner TEXT NOT NULL,\n" +
            "  min_x INTEGER NOT NULL,\n" +
            "  min_z INTEGER NOT NULL,\n" +
            "  max_x INTEGER NOT NULL,\n" +
            "  max_z INTEGER NOT NULL,\n" +
            "  created_at INTEGER NOT NULL,\n" +
            "  CHECK (min_x <= max_x AND min_z <= max_z));\n" +
            "CREATE INDEX claims_claims_owner ON claims_claims (owner);\n" +
            "CREATE TABLE claims_trust (\n" +
            "  claim INTEGER NOT NULL,\n" +
            "  player TEXT NOT NULL,\n" +
            "  level TEXT NOT NULL CHECK (level IN ('access', 'containers', 'build', 'manage')),\n" +
            "  PRIMARY KEY (claim, player)) WITHOUT ROWID;\n" +
            "CREATE TABLE claims_players (\n" +
            "  player TEXT PRIMARY KEY,\n" +
            "  bonus_blocks INTEGER NOT NULL CHECK (bonus_blocks >= 0)) WITHOUT ROWID;\n",
            "CREATE TABLE claims_groups (\n" +
            "  id TEXT PRIMARY KEY,\n" +
            "  owner TEXT NOT NULL,\n" +
            "  name TEXT NOT NULL,\n" +
            "  created_at INTEGER NOT NULL) WITHOUT ROWID;\n" +
            "CREATE UNIQUE INDEX claims_groups_name ON claims_groups (owner, name COLLATE NOCASE);\n" +
            "CREATE TABLE claims_group_members (\n" +
            "  grp TEXT NOT NULL,\n" +
            "  player TEXT NOT NULL,\n" +
            "  PRIMARY KEY (grp, player)) WITHOUT ROWID;\n",
            "ALTER TABLE claims_claims ADD COLUMN parent INTEGER NOT NULL DEFAULT 0;\n" +
            "ALTER TABLE claims_claims ADD COLUMN restricted INTEGER NOT NULL DEFAULT 0;\n",
            "ALTER TABLE claims_claims ADD COLUMN name TEXT;\n" +
            "ALTER TABLE claims_claims ADD COLUMN flags TEXT NOT NULL DEFAULT '';\n");

    /**
     * Group names are 1 to 16 ASCII letters, digits, underscores or hyphens. Uniqueness is per
     * owner and case-insensitive, both in the NOCASE unique index and in the equalsIgnoreCase
     * lookup used by createGroup.
     */
    static final java.util.regex.Pattern GROUP_NAME =
            java.util.regex.Pattern.compile("[A-Za-z0-9_-]{1,16}");

    // Claim names: a letter or digit first, then up to 31 letters, digits,
    // spaces or simple punctuation.
    static final java.util.regex.Pattern CLAIM_NAME =
            java.util.regex.Pattern.compile("[\\p{L}\\p{N}][\\p{L}\\p{N} _'&!.,-]{0,31}");

    /**
     * Counted per owner against groupsOf in createGroup.
     */
    static final int MAX_GROUPS = 20;
    /**
     * Checked only when adding a member, so a full group can still lose members.
     */
    static final int MAX_MEMBERS = 100;
    // Subclaims per claim; server-owned claims are not limited.
    static final int MAX_SUBCLAIMS = 100;

    /**
     * 20 ticks a second times 3600 seconds; allowance divides by this to turn play ticks into
     * hours.
     */
    private static final long TICKS_PER_HOUR = 72_000L;

    /** Per-claim flags; each has a server rule in the config. */
    enum Flag {
        PVP,
        MOBS,
        EXPLOSIONS,
        FIRE;

        /** The stored form, as written in the flags text. */
        String key() {
            // Uses ROOT so the stored key never depends on the server locale, e.g. PVP is stored
            // as "pvp". flags() matches stored text against these keys, so renaming a constant
            // makes its stored settings unreadable, and the parser skips them.
            return name().toLowerCase(java.util.Locale.ROOT);
        }

        /** The server rule for this flag in the given config snapshot. */
        ClaimsConfig.Rule rule(ClaimsConfig.Flags flags) {
            // The switch has no default, so adding a Flag constant does not compile until it is
            // mapped to its config rule here.
            return switch (this) {
                case PVP -> flags.pvp();
                case MOBS -> flags.mobs();
                case EXPLOSIONS -> flags.explosions();
                case FIRE -> flags.fire();
            };
        }
    }

    /**
     * What the Outcome fields carry per status: TOO_NARROW and TOO_SMALL put the configured
     * minimum in needed; OVERLAPS, OUTSIDE and CUTS_SUBCLAIM put the region in the way in conflict
     * (for OUTSIDE, the parent claim); NOT_ENOUGH_BLOCKS puts the growth in needed; LIMIT puts
     * MAX_SUBCLAIMS in needed.
     */
    enum Status { OK, TOO_NARROW, TOO_SMALL, OVERLAPS, NOT_ENOUGH_BLOCKS, GONE, OUTSIDE, CUTS_SUBCLAIM, LIMIT }

    /** Result of a claim change: the outcome and, when refused, why, with numbers. */
    record Outcome(Status status, RegionService.Region region, RegionService.Region conflict, long needed, long free) {}

    /**
     * TAKEN and UNCHANGED come with the existing group, LIMIT on a member change comes with the
     * unchanged group, and GONE comes with null.
     */
    enum GroupStatus { OK, TAKEN, LIMIT, UNCHANGED, GONE }

    /** Result of a group mutation, with the resulting group when it succeeded. */
    record GroupChange(GroupStatus status, GroupService.Group group) {}

    /**
     * One claim brought in by adopt or restore: the region, a source label
     * for errors and the journal, and its subclaims. A new id is assigned
     * on adoption.
     */
    record Adopted(String from, UUID world, UUID owner, int minX, int minZ, int maxX, int maxZ,
            Map<UUID, RegionService.Trust> trust, boolean restricted, List<Adopted> subclaims) {

        /**
         * Copying makes the record independent of the caller's list. List.copyOf also throws
         * NullPointerException on a null list or a null element.
         */
        Adopted {
            subclaims = List.copyOf(subclaims);
        }

        // An unrestricted claim with no subclaims.
        Adopted(String from, UUID world, UUID owner, int minX, int minZ, int maxX, int maxZ,
                Map<UUID, RegionService.Trust> trust) {
            // Only the journal-restore and adoption paths build nested entries; this form is for
            // flat imports.
            this(from, world, owner, minX, minZ, maxX, maxZ, trust, false, List.of());
        }

        /** Block count. */
        long area() {
            // The cast happens before multiplying, so the product is computed in long. For
            // example, x 0..9 and z 0..4 gives 10 * 5 = 50 blocks.
            return (long) (maxX - minX + 1) * (maxZ - minZ + 1);
        }
    }

    /**
     * The result of restoring a player's expired claims from the journal:
     * how many came back, how many were already present (a repeat restore
     * does nothing), and which could not return, with the claim in the way.
     */
    record Restore(int restored, int already, Map<Adopted, RegionService.Region> blocked) {}

    // Everything here is replaced wholesale under the lock, never mutated.
    // Lookups read one volatile field and see a version that cannot change
    // underneath them. Regions are indexed by the chunks they touch, so a
    // lookup is one map probe and a short loop over that chunk's claims.
    private record Index(Map<UUID, Map<Long, RegionService.Region[]>> chunks, Map<Long, RegionService.Region> byId, Map<UUID, GroupService.Group> groups) {}

    /**
     * Used only by staff(), to look up whether a player is online and has the admin permission.
     */
    private final Plugin host;
    /**
     * Key for both the migrations and every journal row this class writes.
     */
    private final String moduleName;
    private final WStorage storage;
    private final JournalService journal;
    private final Clock clock;
    /**
     * May return null for an unknown player; subject() then falls back to the UUID text.
     */
    private final Function<UUID, String> names;
    private final Logger log;
    /**
     * Read on every check, so a config reload takes effect on the next call without rebuilding
     * anything here.
     */
    private final Supplier<ClaimsConfig> config;

    /**
     * A pending storage change. Queued as data rather than a query so one
     * flush can write a burst together, and so a failed batch can be put
     * back and retried.
     */
    @FunctionalInterface
    private interface Change {
        /**
         * Runs on the storage write connection inside submitFlush. Throwing fails the whole batch,
         * so the batch is put back and every change in it runs again on the retry.
         */
        void save(Connection connection) throws SQLException;
    }

    /**
     * Held by every mutating method. It serialises index replacements and guards nextId, pending
     * and flushQueued. Readers never take it.
     */
    private final Object lock = new Object();
    /**
     * Starts empty, so lookups made before load completes find no claims and no groups.
     */
    private volatile Index index = new Index(Map.of(), Map.of(), Map.of());
    /**
     * Concurrent because allowance reads it without the lock; writes happen under the lock in
     * addBonus and load.
     */
    private final Map<UUID, Long> bonus = new ConcurrentHashMap<>();
    /**
     * Creation time in milliseconds, by region id. It is filled by load, create, subdivide and
     * adopt, and cleared by remove.
     */
    private final Map<Long, Long> created = new ConcurrentHashMap<>();
    /**
     * Not persisted, so bypass ends on restart. It is toggled without the lock, which the
     * concurrent set allows.
     */
    private final Set<UUID> ignoring = ConcurrentHashMap.newKeySet();
    // Claim names by id. Only named claims have entries.
    private final Map<Long, String> named = new ConcurrentHashMap<>();
    // Per-claim flag overrides, by flag. Only set flags have entries;
    // absent means the server rule decides.
    private final Map<Long, Map<Flag, Boolean>> flagged = new ConcurrentHashMap<>();
    // Guarded by lock. Only ever grows, so the id of a deleted claim is
    // not handed out again.
    private long nextId = 1;
    // Guarded by lock. Changes wait here until the next flush writes them
    // together; a failed batch is put back at the head and retried.
    private List<Change> pending = new ArrayList<>();
    /**
     * Guarded by lock. True from the moment queue submits a flush until that flush takes the
     * batch, so a burst of changes shares one storage write.
     */
    private boolean flushQueued;

    /**
     * Stores state under the plugin's own name.
     */
    Claims(Plugin host, WStorage storage, JournalService journal,
           Clock clock, Function<UUID, String> names, Logger log, Supplier<ClaimsConfig> config) {
        this(host, host.getName(), storage, journal, clock, names, log, config);
    }

    /**
     * Claims state and journal rows are stored under {@code moduleName};
     * {@code host} is the plugin used for server lookups.
     */
    Claims(Plugin host, String moduleName, WStorage storage, JournalService journal,
           Clock clock, Function<UUID, String> names, Logger log, Supplier<ClaimsConfig> config) {
        this.host = host;
        this.moduleName = moduleName;
        this.storage = storage;
        this.journal = journal;
        this.clock = clock;
        this.names = names;
        this.log = log;
        this.config = config;
    }

    /**
     * The migrations must finish before the read, so the ALTERed columns exist. Everything is read
     * inside one storage.read call. Trust rows are read before claims so each Region can be built
     * with its map, and members are read before groups for the same reason. The maps are merged
     * with putAll rather than cleared, and nextId only ever rises.
     */
    CompletableFuture<Void> load() {
        return storage.migrate(moduleName, MIGRATIONS).thenCompose(n -> storage.read(c -> {
            Map<Long, Map<UUID, RegionService.Trust>> trust = new HashMap<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT claim, player, level FROM claims_trust");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Stored levels are lowercase (see name()); uppercasing maps them back to
                    // constant names. A level with no matching Trust constant makes valueOf throw,
                    // which fails the whole load.
                    trust.computeIfAbsent(rs.getLong(1), k -> new HashMap<>())
                            .put(UUID.fromString(rs.getString(2)),
                                    RegionService.Trust.valueOf(rs.getString(3).toUpperCase(java.util.Locale.ROOT)));
                }
            }
            List<RegionService.Region> regions = new ArrayList<>();
            Map<Long, Long> createdAt = new HashMap<>();
            Map<Long, String> claimNames = new HashMap<>();
            Map<Long, Map<Flag, Boolean>> flags = new HashMap<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT id, world, owner, min_x, min_z, max_x, max_z, created_at, parent, restricted, name, flags FROM claims_claims");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long id = rs.getLong(1);
                    // Column 8 (created_at) is kept in a side map rather than on the Region.
                    // Column 9 is the parent id, with 0 for a top-level claim, and column 10 is
                    // stored 0/1 and read as restricted when nonzero.
                    regions.add(new RegionService.Region(id, UUID.fromString(rs.getString(2)),
                            UUID.fromString(rs.getString(3)), rs.getInt(4), rs.getInt(5),
                            rs.getInt(6), rs.getInt(7),
                            trust.getOrDefault(id, Map.of()),
                            rs.getLong(9), rs.getInt(10) != 0));
                    createdAt.put(id, rs.getLong(8));
                    // Unnamed claims have a NULL name and unflagged ones an
                    // empty flag text.
                    if (rs.getString(11) != null) {
                        claimNames.put(id, rs.getString(11));
                    }
                    // The empty default text splits into one piece with no "=", which flags()
                    // skips, so unflagged claims get no entry in flagged.
                    var set = flags(rs.getString(12));
                    if (!set.isEmpty()) {
                        flags.put(id, set);
                    }
                }
            }
            // The highest id ever handed out, so ids of deleted claims are
            // not reused.
            long highest = 0;
            // SQLite keeps the high-water mark of an AUTOINCREMENT table in sqlite_sequence. There
            // is no row before the first insert, and highest then stays 0.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT seq FROM sqlite_sequence WHERE name = 'claims_claims'");
                 ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    highest = rs.getLong(1);
                }
            }
            Map<UUID, Set<UUID>> members = new HashMap<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT grp, player FROM claims_group_members");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // A group with no member rows gets Set.of() below.
                    members.computeIfAbsent(UUID.fromString(rs.getString(1)),
                            k -> new HashSet<>()).add(UUID.fromString(rs.getString(2)));
                }
            }
            Map<UUID, GroupService.Group> groups = new HashMap<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT id, owner, name FROM claims_groups");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    UUID id = UUID.fromString(rs.getString(1));
                    groups.put(id, new GroupService.Group(id, UUID.fromString(rs.getString(2)),
                            rs.getString(3), members.getOrDefault(id, Set.of())));
                }
            }
            Map<UUID, Long> bonuses = new HashMap<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT player, bonus_blocks FROM claims_players");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    bonuses.put(UUID.fromString(rs.getString(1)), rs.getLong(2));
                }
            }
            // Installing under the lock keeps a mutation started before load finishes from
            // interleaving with the nextId bump or the index swap. The chunk cells are rebuilt
            // from scratch with add.
            synchronized (lock) {
                // Taking both maxima keeps ids from repeating. For example, a sequence of 12 with
                // surviving ids up to 9 (10 to 12 deleted) gives nextId 13.
                nextId = Math.max(nextId, highest + 1);
                var chunks = new HashMap<UUID, Map<Long, RegionService.Region[]>>();
                var byId = new HashMap<Long, RegionService.Region>();
                for (RegionService.Region r : regions) {
                    byId.put(r.id(), r);
                    add(chunks.computeIfAbsent(r.world(), w -> new HashMap<>()), r);
                    nextId = Math.max(nextId, r.id() + 1);
                }
                index = new Index(chunks, byId, groups);
                bonus.putAll(bonuses);
                created.putAll(createdAt);
                named.putAll(claimNames);
                flagged.putAll(flags);
            }
            return null;
        }));
    }

    @Override
    public Optional<RegionService.Region> regionAt(Location location) {
        World world = location.getWorld();
        // A location without a world is never inside a claim.
        return world == null ? Optional.empty() : regionAt(world.getUID(), location.getBlockX(), location.getBlockZ());
    }

    @Override
    public Optional<RegionService.Region> regionAt(UUID world, int x, int z) {
        // The shift floors, so block -1 falls in chunk -1 and block 16 in chunk 1. Because add
        // lists each region in every chunk cell it touches, one probe finds every candidate.
        var chunks = index.chunks().get(world);
        var cell = chunks == null ? null : chunks.get(chunk(x >> 4, z >> 4));
        RegionService.Region claim = null;
        if (cell != null) {
            for (RegionService.Region r : cell) {
                // Top-level claims never overlap each other (check refuses that), so at most one
                // claim contains the point. The first containing subclaim returns at once;
                // otherwise the claim is returned after the loop.
                if (r.contains(x, z)) {
                    // A subclaim takes precedence over the claim it lies in.
                    if (r.subclaim()) {
                        return Optional.of(r);
                    }
                    claim = r;
                }
            }
        }
        return Optional.ofNullable(claim);
    }

    @Override
    public boolean allows(UUID player, Location location, RegionService.Trust level) {
        // Bypassing players are allowed everywhere, and unclaimed land allows everyone.
        if (ignoring.contains(player)) {
            return true;
        }
        var region = regionAt(location).orElse(null);
        return region == null || allows(player, region, level);
    }

    /** Grant check against a region the caller already holds. */
    boolean allows(UUID player, RegionService.Region region, RegionService.Trust level) {
        // A null trust means no grant at all, so the check fails unless the player is bypassing.
        // covers decides whether the level held satisfies the level asked for.
        var has = trustOf(player, region);
        return ignoring.contains(player) || (has != null && has.covers(level));
    }

    @Override
    public RegionService.Trust trustOf(UUID player, RegionService.Region region) {
        // Owners and, on server-owned claims, online admins get MANAGE without looking at any
        // trust entry.
        if (region.owner().equals(player) || staff(player, region)) {
            return RegionService.Trust.MANAGE;
        }
        var i = index;
        // Reads index once, so the parent lookup and the group map come from the same snapshot as
        // each other.
        var best = granted(player, region, i.groups());
        // An unrestricted subclaim also takes grants from its parent claim,
        // and the higher level wins. A restricted subclaim uses only its
        // own trust.
        Region claim = region.subclaim() && !region.restricted()
                ? i.byId().get(region.parent()) : null;
        if (claim != null) {
            var inherited = granted(player, claim, i.groups());
            // The parent's grant replaces the subclaim's own only when it covers it. For example,
            // ACCESS on the subclaim and a covering BUILD on the parent yields BUILD, while a null
            // own grant simply takes the parent's.
            if (inherited != null && (best == null || inherited.covers(best))) {
                best = inherited;
            }
        }
        return best;
    }

    // A group's grant counts only when the group belongs to the region's
    // owner and the player is one of its members.
    private static RegionService.Trust granted(UUID player, RegionService.Region region, Map<UUID, GroupService.Group> groups) {
        // Player ids, group ids and PUBLIC share one key space in the trust map. Every entry is
        // tested, and among those that count, the level covering the others is kept. A group
        // trusted on the claim but owned by someone else grants nothing.
        RegionService.Trust best = null;
        for (var e : region.trust().entrySet()) {
            UUID who = e.getKey();
            GroupService.Group group = groups.get(who);
            boolean counts = who.equals(player)
                    || who.equals(RegionService.Region.PUBLIC)
                    || (group != null && group.owner().equals(region.owner()) && group.members().contains(player));
            if (counts && (best == null || e.getValue().covers(best))) {
                best = e.getValue();
            }
        }
        return best;
    }

    /**
     * On server-owned claims, online players with the admin permission get
     * full trust.
     */
    boolean staff(UUID player, RegionService.Region region) {
        // Applies only to claims owned by SERVER. It needs the player online to check the
        // permission, so offline checks never get staff trust.
        if (!region.owner().equals(RegionService.Region.SERVER)) {
            return false;
        }
        var online = host.getServer().getPlayer(player);
        return online != null && online.hasPermission("w.claims.admin");
    }

    @Override
    public List<RegionService.Region> regionsOf(UUID owner) {
        // Scans every region in the snapshot. Sorting by id gives creation order, since ids only
        // grow.
        return index.byId().values().stream()
                // Subclaims keep the parent's owner; folding them in here
                // would double-count their blocks against every allowance
                // derived from this list.
                .filter(r -> !r.subclaim() && r.owner().equals(owner))
                .sorted(Comparator.comparingLong(RegionService.Region::id))
                .toList();
    }

    @Override
    public List<RegionService.Region> subclaimsOf(RegionService.Region claim) {
        // Also a full scan. Ids start at 1, so top-level claims, whose parent is 0, never appear
        // here. Subclaims have no children, because subdivide refuses them as parents.
        return index.byId().values().stream()
                .filter(r -> r.parent() == claim.id())
                .sorted(Comparator.comparingLong(RegionService.Region::id))
                .toList();
    }

    /** Lookup by id. */
    Optional<RegionService.Region> byId(long id) {
        return Optional.ofNullable(index.byId().get(id));
    }

    List<RegionService.Region> all() {
        // A copy, so callers hold a fixed list even as the index changes.
        return List.copyOf(index.byId().values());
    }

    /**
     * A cookie that changes exactly when registry state changes: the index
     * is replaced wholesale on every mutation, so its identity is a version.
     */
    Object version() {
        // Compared by identity. Every mutation that goes through put (create, subdivide, resize,
        // restrict, trust, rename, removal) or adopt's swap installs a new byId map.
        return index.byId();
    }

    /** When a claim was created; the current time when that is unknown. */
    long createdAt(long id) {
        Long at = created.get(id);
        // Falls back to now, e.g. for an id that has been removed.
        return at == null ? clock.millis() : at;
    }

    @Override
    public Optional<GroupService.Group> group(UUID id) {
        // The Optional is empty for an unknown id, including any UUID that is a player rather than
        // a group.
        return Optional.ofNullable(index.groups().get(id));
    }

    @Override
    public Optional<GroupService.Group> group(UUID owner, String name) {
        // Linear over all groups and case-insensitive, matching the NOCASE unique index; the pair
        // (owner, name) is unique, so the first match is the only one.
        return index.groups().values().stream()
                .filter(g -> g.owner().equals(owner) && g.name().equalsIgnoreCase(name))
                .findFirst();
    }

    @Override
    public List<GroupService.Group> groupsOf(UUID owner) {
        // Sorted case-insensitively, so "alpha" lists before "Beta".
        return index.groups().values().stream()
                .filter(g -> g.owner().equals(owner))
                .sorted(Comparator.comparing(GroupService.Group::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * The name is validated before taking the lock, so a bad name throws instead of returning a
     * status. The index is updated before the row is queued, so lookups see the new group at once,
     * while the row and journal entry land with the next flush.
     */
    GroupChange createGroup(UUID owner, String name, JournalEvent.Actor actor, String cause) {
        if (!GROUP_NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("not a group name: " + name);
        }
        synchronized (lock) {
            // Lookups under the lock see the latest index, because only lock holders replace it.
            if (group(owner, name).isPresent()) {
                return new GroupChange(GroupStatus.TAKEN, group(owner, name).get());
            }
            if (groupsOf(owner).size() >= MAX_GROUPS) {
                return new GroupChange(GroupStatus.LIMIT, null);
            }
            // A random UUID serves as the group id, and a new group has no members.
            var group = new GroupService.Group(UUID.randomUUID(), owner, name, Set.of());
            putGroup(group.id(), group);
            // Captured now, so created_at records the call, not the later write.
            long at = clock.millis();
            queue(c -> {
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO claims_groups VALUES (?, ?, ?, ?)")) {
                    ps.setString(1, group.id().toString());
                    ps.setString(2, owner.toString());
                    ps.setString(3, name);
                    ps.setLong(4, at);
                    ps.executeUpdate();
                }
                // The owner is the subject. A creation has no before-image; the after-image lists
                // no members yet.
                journal.record(c, moduleName, new JournalEvent("group.create",
                        actor, subject(owner), cause, null, groupJson(group, null)));
            });
            return new GroupChange(GroupStatus.OK, group);
        }
    }

    /**
     * Each claim that trusts the group gets a new index through put, so the cost grows with the
     * number of such claims. The storage side deletes the trust rows in one statement, because
     * group ids sit in claims_trust's player column, which is how trust() stores them.
     */
    Optional<GroupService.Group> deleteGroup(UUID id, JournalEvent.Actor actor, String cause) {
        synchronized (lock) {
            var old = index.groups().get(id);
            if (old == null) {
                return Optional.empty();
            }
            // The group's trust is removed from every claim; the journal
            // record lists those claims.
            List<Long> trusting = new ArrayList<>();
            // Iterates over the snapshot taken before the loop; each put replaces index, but the
            // copy stays fixed.
            for (var r : List.copyOf(index.byId().values())) {
                if (r.trust().containsKey(id)) {
                    var trust = new HashMap<>(r.trust());
                    trust.remove(id);
                    put(r, r.withTrust(trust));
                    trusting.add(r.id());
                }
            }
            putGroup(id, null);
            // Sorted so the journal's claim list is the same however the map iterates.
            trusting.sort(null);
            queue(c -> {
                for (String sql : List.of(
                        "DELETE FROM claims_trust WHERE player = ?",
                        "DELETE FROM claims_group_members WHERE grp = ?",
                        "DELETE FROM claims_groups WHERE id = ?")) {
                    try (PreparedStatement ps = c.prepareStatement(sql)) {
                        ps.setString(1, id.toString());
                        ps.executeUpdate();
                    }
                }
                journal.record(c, moduleName, new JournalEvent("group.delete",
                        actor, subject(old.owner()), cause, groupJson(old, trusting), null));
            });
            return Optional.of(old);
        }
    }

    /** Add or remove one membership; a no-op reports UNCHANGED. */
    GroupChange member(UUID id, UUID player, boolean in, JournalEvent.Actor actor, String cause) {
        synchronized (lock) {
            var old = index.groups().get(id);
            if (old == null) {
                return new GroupChange(GroupStatus.GONE, null);
            }
            if (old.members().contains(player) == in) {
                return new GroupChange(GroupStatus.UNCHANGED, old);
            }
            if (in && old.members().size() >= MAX_MEMBERS) {
                return new GroupChange(GroupStatus.LIMIT, old);
            }
            var members = new HashSet<>(old.members());
            if (in) {
                members.add(player);
            } else {
                members.remove(player);
            }
            var group = new GroupService.Group(id, old.owner(), old.name(), members);
            putGroup(id, group);
            queue(c -> {
                // The same Change adds or removes the row depending on in, with the same two
                // parameters.
                try (PreparedStatement ps = c.prepareStatement(in
                        ? "INSERT INTO claims_group_members VALUES (?, ?)"
                        : "DELETE FROM claims_group_members WHERE grp = ? AND player = ?")) {
                    ps.setString(1, id.toString());
                    ps.setString(2, player.toString());
                    ps.executeUpdate();
                }
                // The before and after images differ only in the member field, e.g. false then
                // true for an addition.
                journal.record(c, moduleName, new JournalEvent("group.member", actor,
                        subject(player), cause, memberJson(old, player, !in), memberJson(old, player, in)));
            });
            return new GroupChange(GroupStatus.OK, group);
        }
    }

    /** Bonus blocks banked for a player. */
    long bonus(UUID player) {
        // Players with no bonus row have 0.
        return bonus.getOrDefault(player, 0L);
    }

    /**
     * How much land this player may hold: the starting blocks, blocks
     * earned by play time up to a cap, and the bonus.
     */
    long allowance(Player player) {
        // Despite its name, PLAY_ONE_MINUTE counts ticks, which the other overload expects.
        return allowance(player.getUniqueId(), player.getStatistic(Statistic.PLAY_ONE_MINUTE));
    }

    /**
     * The allowance formula for a given play time.
     *
     * @param playTicks the PLAY_ONE_MINUTE statistic, in ticks
     */
    long allowance(UUID player, long playTicks) {
        var c = config.get();
        // Multiplying before dividing keeps part hours, and integer division floors. For example,
        // with 100 blocks an hour, 144000 ticks (two hours) earn 144000 * 100 / 72000 = 200
        // blocks, then the cap applies.
        long earned = Math.min(c.maxPlaytimeBlocks(), playTicks * c.blocksPerHour() / TICKS_PER_HOUR);
        return c.startingBlocks() + earned + bonus(player);
    }

    /** Blocks this player has committed to claims. */
    long used(UUID owner) {
        // Counts top-level claims only, because regionsOf skips subclaims.
        return regionsOf(owner).stream().mapToLong(RegionService.Region::area).sum();
    }

    /**
     * Adjust a player's bonus blocks.
     *
     * @return the new balance, or empty if it would go negative or overflow
     */
    OptionalLong addBonus(UUID player, long delta, JournalEvent.Actor actor, String cause) {
        // Holding the lock makes the read, check and write of the balance one step with respect to
        // other bonus changes. For example, a balance of 50 with delta -80 gives -30 and is
        // refused; Long.MAX_VALUE plus 1 throws in addExact and is refused. A zero delta still
        // writes and journals.
        synchronized (lock) {
            long before = bonus(player);
            long after;
            try {
                // Refuse overflow instead of wrapping around.
                after = Math.addExact(before, delta);
            } catch (ArithmeticException e) {
                return OptionalLong.empty();
            }
            if (after < 0) {
                return OptionalLong.empty();
            }
            bonus.put(player, after);
            // The upsert stores the absolute balance, not the delta, so running this change again
            // on a retry leaves the same value.
            queue(c -> {
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO claims_players VALUES (?, ?) ON CONFLICT (player) "
                                + "DO UPDATE SET bonus_blocks = excluded.bonus_blocks")) {
                    ps.setString(1, player.toString());
                    ps.setLong(2, after);
                    ps.executeUpdate();
                }
                journal.record(c, moduleName,
                        new JournalEvent("claim.blocks", actor, subject(player), cause,
                                "{\"bonus\":" + before + "}", "{\"bonus\":" + after + "}"));
            });
            return OptionalLong.of(after);
        }
    }

    /** Turn claim bypass on or off; returns whether it is now on. Not journaled. */
    boolean toggleIgnore(UUID player) {
        // remove returns true when the player was bypassing, which turns bypass off; otherwise it
        // is turned on.
        if (ignoring.remove(player)) {
            return false;
        }
        ignoring.add(player);
        return true;
    }

    boolean ignoring(UUID player) {
        return ignoring.contains(player);
    }

    /** Drop a player's ignore state. */
    void forget(UUID player) {
        // Leaves the player without bypass until toggled again.
        ignoring.remove(player);
    }

    Outcome create(UUID owner, UUID world, int x1, int z1, int x2, int z2,
                   long allowance, JournalEvent.Actor actor, String cause) {
        // Any two opposite corners work. For example, (10, 5) and (-2, 20) become min (-2, 5) and
        // max (10, 20).
        int minX = Math.min(x1, x2);
        int minZ = Math.min(z1, z2);
        int maxX = Math.max(x1, x2);
        int maxZ = Math.max(z1, z2);
        synchronized (lock) {
            // Computed under the lock so two creates for one owner cannot both spend the same
            // blocks. For example, an allowance of 1000 with 400 used leaves 600; a 20x20 claim of
            // 400 is then allowed, leaving 200.
            long free = allowance - used(owner);
            // Passing 0 as ignoreId ignores nothing, since ids start at 1. Passing 0 as parent
            // compares against top-level claims only. An oldArea of 0 charges the full area.
            var refused = check(world, minX, minZ, maxX, maxZ, 0, free, 0);
            if (refused != null) {
                return refused;
            }
            // nextId is read and bumped under the lock, so ids are unique.
            var region = new RegionService.Region(nextId++, world, owner, minX, minZ, maxX, maxZ, Map.of());
            long at = clock.millis();
            created.put(region.id(), at);
            put(null, region);
            queue(c -> {
                insert(c, region, at);
                journal.record(c, moduleName, new JournalEvent("claim.create",
                        actor, subject(owner), cause, null, json(region)));
            });
            // needed is the area spent and free is what remains after it.
            return new Outcome(Status.OK, region, null, region.area(), free - region.area());
        }
    }

    /**
     * Cut a subclaim out of a claim. Subclaims cost no blocks; they inherit
     * the claim's trust unless restricted.
     */
    Outcome subdivide(long claimId, int x1, int z1, int x2, int z2,
                      JournalEvent.Actor actor, String cause) {
        int minX = Math.min(x1, x2);
        int minZ = Math.min(z1, z2);
        int maxX = Math.max(x1, x2);
        int maxZ = Math.max(z1, z2);
        synchronized (lock) {
            var claim = index.byId().get(claimId);
            // A subclaim cannot take subclaims, so asking to subdivide one reports GONE like a
            // missing claim.
            if (claim == null || claim.subclaim()) {
                return new Outcome(Status.GONE, null, null, 0, 0);
            }
            // Server-owned claims have no subclaim limit.
            if (!claim.owner().equals(RegionService.Region.SERVER)
                    && subclaimsOf(claim).size() >= MAX_SUBCLAIMS) {
                return new Outcome(Status.LIMIT, null, null, MAX_SUBCLAIMS, 0);
            }
            var refused = checkSubclaim(claim, minX, minZ, maxX, maxZ, 0);
            if (refused != null) {
                return refused;
            }
            // A subclaim copies its claim's world and owner and starts with no trust,
            // unrestricted. It spends no blocks, hence the zero needed and free.
            var region = new RegionService.Region(nextId++, claim.world(), claim.owner(),
                    minX, minZ, maxX, maxZ, Map.of(), claim.id(), false);
            long at = clock.millis();
            created.put(region.id(), at);
            put(null, region);
            queue(c -> {
                insert(c, region, at);
                journal.record(c, moduleName, new JournalEvent("claim.create",
                        actor, subject(region.owner()), cause, null, json(region)));
            });
            return new Outcome(Status.OK, region, null, 0, 0);
        }
    }

    /** Flip a subclaim between trust inheritance and trust containment. */
    Optional<RegionService.Region> restrict(long id, boolean restricted,
                                            JournalEvent.Actor actor, String cause) {
        synchronized (lock) {
            var old = index.byId().get(id);
            // Only subclaims can be restricted; claims and missing ids give empty.
            if (old == null || !old.subclaim()) {
                return Optional.empty();
            }
            // A no-op returns the current region without journaling.
            if (old.restricted() == restricted) {
                return Optional.of(old);
            }
            var region = old.withRestricted(restricted);
            put(old, region);
            queue(c -> {
                try (PreparedStatement ps = c.prepareStatement(
                        "UPDATE claims_claims SET restricted = ? WHERE id = ?")) {
                    ps.setInt(1, restricted ? 1 : 0);
                    ps.setLong(2, id);
                    ps.executeUpdate();
                }
                journal.record(c, moduleName, new JournalEvent("claim.restrict",
                        actor, subject(old.owner()), cause,
                        "{\"claim\":" + id + ",\"restricted\":" + !restricted + "}",
                        "{\"claim\":" + id + ",\"restricted\":" + restricted + "}"));
            });
            return Optional.of(region);
        }
    }

    /** A claim's display name, null when it has none. */
    String claimName(long id) {
        // Only rename writes names, and remove clears them.
        return named.get(id);
    }

    /**
     * Whether a flag is in effect in a region: the claim's own setting (a
     * subclaim uses its parent's), else the server rule.
     */
    boolean flag(RegionService.Region region, Flag flag) {
        // A flag is stored once per top-level claim and read through by its subclaims. For
        // example, FIRE set to true on a claim is true in all its subclaims; left unset, the
        // config rule's enabled value decides.
        Boolean set = flagSet(region.subclaim() ? region.parent() : region.id(), flag);
        return set != null ? set : flag.rule(config.get().flags()).enabled();
    }

    /**
     * Whether this player may change a flag: owners when the server rule
     * lets them, admins and players ignoring claims always.
     */
    boolean canChange(Player player, Flag flag) {
        // Says nothing about who owns the claim; callers check that themselves.
        return flag.rule(config.get().flags()).ownersCanChange()
                || player.hasPermission("w.claims.admin")
                || ignoring(player.getUniqueId());
    }

    /** The explicit value of one flag on one claim, null when unset. */
    Boolean flagSet(long id, Flag flag) {
        var set = flagged.get(id);
        // Null both when the claim has no flags and when this flag is unset.
        return set == null ? null : set.get(flag);
    }

    /** Name a claim, or un-name it with null. */
    Optional<RegionService.Region> rename(long id, String name,
                                          JournalEvent.Actor actor, String cause) {
        // Checked before taking the lock, so a bad name throws. For example, "Home 2" passes,
        // while " Home" fails because it starts with a space.
        if (name != null && !CLAIM_NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("not a claim name: " + name);
        }
        synchronized (lock) {
            var region = index.byId().get(id);
            if (region == null) {
                return Optional.empty();
            }
            var before = named.get(id);
            // Objects.equals treats two nulls as equal, so clearing an unnamed claim is a no-op
            // with no journal entry.
            if (java.util.Objects.equals(before, name)) {
                return Optional.of(region);
            }
            if (name == null) {
                named.remove(id);
            } else {
                named.put(id, name);
            }
            // Replace the index with the same region so version() changes.
            put(region, region);
            queue(c -> {
                try (PreparedStatement ps = c.prepareStatement(
                        "UPDATE claims_claims SET name = ? WHERE id = ?")) {
                    ps.setString(1, name);
                    ps.setLong(2, id);
                    ps.executeUpdate();
                }
                journal.record(c, moduleName, new JournalEvent("claim.name",
                        actor, subject(region.owner()), cause,
                        nameJson(id, before), nameJson(id, name)));
            });
            return Optional.of(region);
        }
    }

    /** Set a flag on a claim: on, off, or null to fall back to the server rule. */
    Optional<RegionService.Region> setFlag(long id, Flag flag, Boolean on,
                                           JournalEvent.Actor actor, String cause) {
        synchronized (lock) {
            var region = index.byId().get(id);
            // A subclaim, or a missing id, gives empty.
            if (region == null || region.subclaim()) {
                // Flags are set on claims only; subclaims use their parent's.
                return Optional.empty();
            }
            var before = flagSet(id, flag);
            // Setting the value already in effect, or clearing an unset flag, changes nothing and
            // is not journaled.
            if (java.util.Objects.equals(before, on)) {
                return Optional.of(region);
            }
            // The set is built in a fresh EnumMap rather than changing the one in flagged, which a
            // reader may still be holding.
            var set = new EnumMap<Flag, Boolean>(Flag.class);
            set.putAll(flagged.getOrDefault(id, Map.of()));
            if (on == null) {
                set.remove(flag);
            } else {
                set.put(flag, on);
            }
            // An emptied set is dropped, so flagged keeps entries only for claims with overrides,
            // and the stored text goes back to the '' default.
            if (set.isEmpty()) {
                flagged.remove(id);
            } else {
                flagged.put(id, set);
            }
            // Computed under the lock, so the queued write stores exactly this set. For example,
            // PVP on and FIRE off store "pvp=on,fire=off".
            String stored = flagsText(set);
            queue(c -> {
                try (PreparedStatement ps = c.prepareStatement(
                        "UPDATE claims_claims SET flags = ? WHERE id = ?")) {
                    ps.setString(1, stored);
                    ps.setLong(2, id);
                    ps.executeUpdate();
                }
                journal.record(c, moduleName, new JournalEvent("claim.flag",
                        actor, subject(region.owner()), cause,
                        flagJson(id, flag, before), flagJson(id, flag, on)));
            });
            return Optional.of(region);
        }
    }

    /** Storage form of a flag set: "pvp=on,fire=off". */
    static String flagsText(Map<Flag, Boolean> flags) {
        // The text follows the map's order; for the EnumMap used in setFlag that is declaration
        // order: pvp, mobs, explosions, fire.
        return flags.entrySet().stream()
                .map(e -> e.getKey().key() + "=" + (e.getValue() ? "on" : "off"))
                .collect(Collectors.joining(","));
    }

    /**
     * Lenient by design: null gives an empty set, and pieces without "=" or with unknown keys are
     * skipped. Any value other than exactly "on" reads as off, and a repeated key keeps its last
     * value. For example, "pvp=on,mobs=off,foo=on,fire" gives PVP on and MOBS off.
     */
    static Map<Flag, Boolean> flags(String text) {
        var flags = new EnumMap<Flag, Boolean>(Flag.class);
        for (String pair : text == null ? new String[0] : text.split(",")) {
            String[] kv = pair.split("=", 2);
            Flag flag = kv.length < 2 ? null : Arrays.stream(Flag.values())
                    .filter(f -> f.key().equals(kv[0])).findFirst().orElse(null);
            if (flag != null) {
                flags.put(flag, kv[1].equals("on"));
            }
        }
        return flags;
    }

    /**
     * Adopt claims wholesale: one lock hold, one queue task. Unlike create,
     * conflicts are reported per entry and the rest of the batch still
     * lands.
     *
     * @return one outcome per input, in input order
     */
    List<Outcome> adopt(List<Adopted> adopted, String type,
                        JournalEvent.Actor actor, String cause) {
        // Works on private copies of the chunk and id maps and publishes them in one swap at the
        // end. Overlap is checked against the working copy, so an entry can be refused by one
        // accepted earlier in the same batch. No width, area or allowance check applies here. If a
        // subclaim does not nest, the exception leaves index untouched, but ids already taken from
        // nextId are not reused.
        synchronized (lock) {
            var i = index;
            var chunks = new HashMap<>(i.chunks());
            // Records which worlds' cell maps are already private copies, so each is copied once
            // and the live index is never written.
            Set<UUID> copied = new HashSet<>();
            var byId = new HashMap<>(i.byId());
            List<Outcome> outcomes = new ArrayList<>();
            Map<RegionService.Region, String> made = new LinkedHashMap<>();
            Map<RegionService.Region, List<RegionService.Region>> subclaims = new HashMap<>();
            for (Adopted c : adopted) {
                // A parent of 0 compares only against top-level claims; subclaims already lie
                // inside some claim.
                var conflict = overlap(chunks, c.world(), c.minX(), c.minZ(),
                        c.maxX(), c.maxZ(), 0, 0);
                if (conflict != null) {
                    outcomes.add(new Outcome(Status.OVERLAPS, null, conflict, 0, 0));
                    continue;
                }
                var region = new RegionService.Region(nextId++, c.world(), c.owner(),
                        c.minX(), c.minZ(), c.maxX(), c.maxZ(), c.trust());
                List<RegionService.Region> subs = new ArrayList<>();
                for (Adopted sub : c.subclaims()) {
                    // Each subclaim must fit inside its claim and clear the subclaims accepted
                    // before it.
                    if (!region.encloses(sub.minX(), sub.minZ(), sub.maxX(), sub.maxZ())
                            || subs.stream().anyMatch(o -> o.overlaps(
                                    sub.minX(), sub.minZ(), sub.maxX(), sub.maxZ()))) {
                        // Subclaims that do not nest refuse the whole batch.
                        throw new IllegalArgumentException(sub.from()
                                + " is outside " + c.from() + " or overlaps another of its subclaims");
                    }
                    // Subclaim ids follow their claim's id. The owner is always the claim's,
                    // whatever the entry gives.
                    subs.add(new RegionService.Region(nextId++, c.world(), c.owner(),
                            sub.minX(), sub.minZ(), sub.maxX(), sub.maxZ(), sub.trust(),
                            region.id(), sub.restricted()));
                }
                if (copied.add(c.world())) {
                    chunks.put(c.world(), new HashMap<>(chunks.getOrDefault(c.world(), Map.of())));
                }
                // Added to the working copy so later entries in this batch see them.
                for (RegionService.Region r : concat(region, subs)) {
                    add(chunks.get(c.world()), r);
                    byId.put(r.id(), r);
                }
                made.put(region, c.from());
                subclaims.put(region, subs);
                outcomes.add(new Outcome(Status.OK, region, null, region.area(), 0));
            }
            // When nothing was accepted, the index is not swapped and no write is queued.
            if (made.isEmpty()) {
                return outcomes;
            }
            long at = clock.millis();
            // Adopted claims are dated now.
            made.keySet().forEach(r -> concat(r, subclaims.get(r)).forEach(x -> created.put(x.id(), at)));
            // Adopted claims start unnamed and unflagged, since named and flagged are not touched.
            index = new Index(chunks, byId, i.groups());
            queue(conn -> {
                // One prepared trust statement is reused for every row. Each top-level claim gets
                // one journal event with its subclaims inside.
                try (PreparedStatement trust = conn.prepareStatement(
                        "INSERT INTO claims_trust VALUES (?, ?, ?)")) {
                    for (var e : made.entrySet()) {
                        var region = e.getKey();
                        for (var r : concat(region, subclaims.get(region))) {
                            insert(conn, r, at);
                            for (var t : r.trust().entrySet()) {
                                trust.setLong(1, r.id());
                                trust.setString(2, t.getKey().toString());
                                // Lowercase, matching the level CHECK in claims_trust.
                                trust.setString(3, name(t.getValue()));
                                trust.executeUpdate();
                            }
                        }
                        journal.record(conn, moduleName, new JournalEvent(type,
                                actor, subject(region.owner()), cause, null,
                                adoptedJson(region, subclaims.get(region), e.getValue())));
                    }
                }
            });
            return outcomes;
        }
    }

    /** The existing claim (not subclaim) that a rect would overlap, or empty if it is clear. */
    Optional<RegionService.Region> overlapping(UUID world, int minX, int minZ, int maxX, int maxZ) {
        // Only top-level claims count, since overlap is called with parent 0.
        return Optional.ofNullable(overlap(world, minX, minZ, maxX, maxZ, 0, 0));
    }

    private static List<RegionService.Region> concat(RegionService.Region claim,
                                                     List<RegionService.Region> subclaims) {
        // The claim comes first, so adopt gives dates, rows and index entries to the claim before
        // its subclaims.
        List<RegionService.Region> all = new ArrayList<>(subclaims.size() + 1);
        all.add(claim);
        all.addAll(subclaims);
        return all;
    }

    /** One claims_claims row from a region. */
    private static void insert(Connection c, RegionService.Region region, long at) throws SQLException {
        // The id is written explicitly so the row matches the in-memory region. name and flags are
        // left to their column defaults (NULL and ''), and trust rows are written separately.
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO claims_claims (id, world, owner, min_x, min_z, max_x, max_z, created_at, parent, restricted) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            ps.setLong(1, region.id());
            ps.setString(2, region.world().toString());
            ps.setString(3, region.owner().toString());
            ps.setInt(4, region.minX());
            ps.setInt(5, region.minZ());
            ps.setInt(6, region.maxX());
            ps.setInt(7, region.maxZ());
            ps.setLong(8, at);
            ps.setLong(9, region.parent());
            ps.setInt(10, region.restricted() ? 1 : 0);
            ps.executeUpdate();
        }
    }

    /**
     * Handles both claims and subclaims. A claim is charged only for growth, and its own id is
     * ignored in the overlap test. For example, going from 10x10 (100) to 12x10 (120) with 30 free
     * needs 20 and leaves 10.
     */
    Outcome resize(long id, int x1, int z1, int x2, int z2,
                   long allowance, JournalEvent.Actor actor, String cause) {
        int minX = Math.min(x1, x2);
        int minZ = Math.min(z1, z2);
        int maxX = Math.max(x1, x2);
        int maxZ = Math.max(z1, z2);
        synchronized (lock) {
            var old = index.byId().get(id);
            if (old == null) {
                return new Outcome(Status.GONE, null, null, 0, 0);
            }
            // Subclaims cost no blocks.
            long free = old.subclaim() ? 0L : allowance - used(old.owner());
            Outcome refused;
            if (old.subclaim()) {
                // A subclaim is checked against its claim, not an allowance.
                var claim = index.byId().get(old.parent());
                // The parent claim is missing from the index, so the subclaim is reported GONE.
                if (claim == null) {
                    refused = new Outcome(Status.GONE, null, null, 0, 0);
                } else {
                    refused = checkSubclaim(claim, minX, minZ, maxX, maxZ, id);
                }
            } else {
                // check runs first, so CUTS_SUBCLAIM is reported only when the new rectangle is
                // otherwise acceptable. Subclaims never move with their claim, so every one must
                // still fit inside the new corners.
                refused = check(old.world(), minX, minZ, maxX, maxZ, id, free, old.area());
                // A claim may not shrink past one of its subclaims.
                var moved = old.withCorners(minX, minZ, maxX, maxZ);
                var cut = subclaimsOf(old).stream()
                        .filter(sub -> !moved.encloses(sub.minX(), sub.minZ(), sub.maxX(), sub.maxZ()))
                        .findFirst().orElse(null);
                if (refused == null && cut != null) {
                    refused = new Outcome(Status.CUTS_SUBCLAIM, null, cut, 0, free);
                }
            }
            if (refused != null) {
                return refused;
            }
            var region = old.withCorners(minX, minZ, maxX, maxZ);
            put(old, region);
            queue(c -> {
                try (PreparedStatement ps = c.prepareStatement(
                        "UPDATE claims_claims SET min_x = ?, min_z = ?, max_x = ?, max_z = ? WHERE id = ?")) {
                    ps.setInt(1, minX);
                    ps.setInt(2, minZ);
                    ps.setInt(3, maxX);
                    ps.setInt(4, maxZ);
                    ps.setLong(5, id);
                    ps.executeUpdate();
                }
                journal.record(c, moduleName, new JournalEvent("claim.resize",
                        actor, subject(old.owner()), cause, json(old), json(region)));
            });
            // A subclaim spends no blocks.
            long needed = old.subclaim() ? 0L : region.area() - old.area();
            return new Outcome(Status.OK, region, null, needed, free - needed);
        }
    }

    /** Remove a claim, its subclaims and their trust rows, journaled as claim.delete. */
    Optional<RegionService.Region> delete(long id, JournalEvent.Actor actor, String cause) {
        // Shares remove with expire; only the journal type differs, and restore reads only the
        // expire type.
        return remove(id, "claim.delete", actor, cause);
    }

    /** The same removal, journaled as claim.expire. */
    Optional<RegionService.Region> expire(long id, JournalEvent.Actor actor, String cause) {
        return remove(id, "claim.expire", actor, cause);
    }

    /**
     * Removing a subclaim takes only that subclaim; removing a claim takes its subclaims too. Each
     * region is removed from the index one put at a time, and its created, named and flagged
     * entries go with it.
     */
    private Optional<RegionService.Region> remove(long id, String type,
                                                  JournalEvent.Actor actor, String cause) {
        synchronized (lock) {
            var old = index.byId().get(id);
            if (old == null) {
                return Optional.empty();
            }
            // A claim takes its subclaims with it; the journal before-image
            // carries them so restore can bring them all back.
            List<RegionService.Region> subs = old.subclaim()
                    ? List.of() : subclaimsOf(old);
            for (var r : concat(old, subs)) {
                put(r, null);
                created.remove(r.id());
                named.remove(r.id());
                flagged.remove(r.id());
            }
            queue(c -> {
                // The order matters: trust rows are deleted first, while the subquery can still
                // find the subclaim rows, which the second statement then removes. For a subclaim
                // id, "parent = ?" matches nothing.
                for (String sql : List.of(
                        "DELETE FROM claims_trust WHERE claim = ? OR claim IN "
                                + "(SELECT id FROM claims_claims WHERE parent = ?)",
                        "DELETE FROM claims_claims WHERE id = ? OR parent = ?")) {
                    try (PreparedStatement ps = c.prepareStatement(sql)) {
                        ps.setLong(1, id);
                        ps.setLong(2, id);
                        ps.executeUpdate();
                    }
                }
                journal.record(c, moduleName, new JournalEvent(type,
                        actor, subject(old.owner()), cause, removedJson(old, subs), null));
            });
            return Optional.of(old);
        }
    }

    /**
     * Bring back the claims a player lost to expiry: flushes first so a
     * recent expiry is on disk, reads the journal for their expiries, and
     * adopts what is still free.
     */
    CompletableFuture<Restore> restore(UUID owner, JournalEvent.Actor actor, String cause) {
        // The flush runs first, so expiries still pending are in the journal before it is read. At
        // most 1000 entries are asked for, and all of them pass through the filter below. An
        // IllegalArgumentException from adopt makes the returned future complete exceptionally.
        return flush().thenCompose(v -> journal.recent("claim.expire", owner, 1000))
                .thenApply(entries -> {
                    // Geometry dedupes: the same rectangle journaled twice
                    // is restored once.
                    Map<List<Object>, Adopted> removed = new LinkedHashMap<>();
                    for (var e : entries) {
                        var event = e.event();
                        // Only entries whose subject is this owner count, whatever recent
                        // returned.
                        if (event.subject() == null || !owner.equals(event.subject().uuid())) {
                            continue;
                        }
                        var a = removedClaim(owner, event.before());
                        // The key is world plus corners. putIfAbsent keeps the first entry per
                        // rectangle in the order recent returned them.
                        removed.putIfAbsent(List.of(a.world(), a.minX(), a.minZ(),
                                a.maxX(), a.maxZ()), a);
                    }
                    // A claim still present with the same world and corners counts as already
                    // there. For example, 5 distinct rectangles with 2 present and 1 blocked give
                    // restored 2, already 2, blocked 1.
                    List<RegionService.Region> has = regionsOf(owner);
                    List<Adopted> missing = removed.values().stream()
                            .filter(a -> has.stream().noneMatch(r ->
                                    r.world().equals(a.world()) && r.minX() == a.minX()
                                            && r.minZ() == a.minZ() && r.maxX() == a.maxX()
                                            && r.maxZ() == a.maxZ()))
                            .toList();
                    // Restored claims go through adopt, so they get new ids and today's date and
                    // are journaled as claim.restore.
                    var outcomes = adopt(missing, "claim.restore", actor, cause);
                    Map<Adopted, RegionService.Region> blocked = new LinkedHashMap<>();
                    for (int i = 0; i < outcomes.size(); i++) {
                        if (outcomes.get(i).status() != Status.OK) {
                            blocked.put(missing.get(i), outcomes.get(i).conflict());
                        }
                    }
                    // restored is what adopt accepted and already is what was skipped as present;
                    // blocked maps each refused entry to the claim in its way.
                    return new Restore(missing.size() - blocked.size(),
                            removed.size() - missing.size(), blocked);
                });
    }

    private static Adopted removedClaim(UUID owner, String json) {
        return removedClaim(owner, JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * Reads the shape removedJson writes, which always has a trust object, possibly empty.
     * "public" maps back to PUBLIC, and any other key, group or player, is parsed as a UUID.
     * Subclaims are read recursively with the same owner. A missing "restricted" means
     * unrestricted, matching json(), which writes it only when true.
     */
    private static Adopted removedClaim(UUID owner, JsonObject o) {
        Map<UUID, RegionService.Trust> trust = new HashMap<>();
        for (var t : o.getAsJsonObject("trust").entrySet()) {
            trust.put(t.getKey().equals("public") ? RegionService.Region.PUBLIC
                            : UUID.fromString(t.getKey()),
                    RegionService.Trust.valueOf(t.getValue().getAsString().toUpperCase(java.util.Locale.ROOT)));
        }
        List<Adopted> subclaims = new ArrayList<>();
        if (o.has("subclaims")) {
            o.getAsJsonArray("subclaims").forEach(sub -> subclaims.add(removedClaim(owner, sub.getAsJsonObject())));
        }
        // The source label records the id the claim had before removal, e.g. "claim:42", since
        // adopt assigns a new one.
        return new Adopted("claim:" + o.get("id").getAsLong(),
                UUID.fromString(o.get("world").getAsString()), owner,
                o.get("min_x").getAsInt(), o.get("min_z").getAsInt(),
                o.get("max_x").getAsInt(), o.get("max_z").getAsInt(), trust,
                o.has("restricted") && o.get("restricted").getAsBoolean(), subclaims);
    }

    /** Grant or revoke one party's level (null removes); PUBLIC and groups go through here too. */
    Optional<RegionService.Region> trust(long id, UUID player, RegionService.Trust level,
                                          JournalEvent.Actor actor, String cause) {
        synchronized (lock) {
            var old = index.byId().get(id);
            if (old == null) {
                return Optional.empty();
            }
            // Setting the level a party already has changes nothing and is
            // not journaled.
            var before = old.trust().get(player);
            // The comparison is by identity, so revoking a party that has no grant (null to null)
            // is also a no-op.
            if (before == level) {
                return Optional.of(old);
            }
            var trust = new HashMap<>(old.trust());
            if (level == null) {
                trust.remove(player);
            } else {
                trust.put(player, level);
            }
            var region = old.withTrust(trust);
            put(old, region);
            // Decided now rather than when the write runs, so the journal label reflects the group
            // map at the time of the change.
            boolean group = index.groups().containsKey(player);
            queue(c -> {
                if (level == null) {
                    try (PreparedStatement ps = c.prepareStatement(
                            "DELETE FROM claims_trust WHERE claim = ? AND player = ?")) {
                        ps.setLong(1, id);
                        ps.setString(2, player.toString());
                        ps.executeUpdate();
                    }
                } else {
                    try (PreparedStatement ps = c.prepareStatement(
                            "INSERT INTO claims_trust VALUES (?, ?, ?) ON CONFLICT (claim, player) DO UPDATE SET level = excluded.level")) {
                        ps.setLong(1, id);
                        ps.setString(2, player.toString());
                        ps.setString(3, name(level));
                        ps.executeUpdate();
                    }
                }
                // The public entry and groups are journaled by label, with
                // no subject.
                String who = player.equals(RegionService.Region.PUBLIC)
                        ? "public" : group ? "group:" + player : player.toString();
                journal.record(c, moduleName, new JournalEvent("claim.trust",
                        actor, player.equals(RegionService.Region.PUBLIC) || group
                        ? null : subject(player), cause,
                        trustJson(id, who, before), trustJson(id, who, level)));
            });
            return Optional.of(region);
        }
    }

    /** Complete when the changes pending so far are written. */
    CompletableFuture<Void> flush() {
        // Always submits a write, even when one is already queued; that write takes whatever is
        // pending when it runs, which may be nothing.
        return submitFlush();
    }

    /**
     * Validate a claim rectangle: the minimum width, the minimum area,
     * overlap with other claims but the one being resized, and the free
     * blocks.
     */
    private Outcome check(UUID world, int minX, int minZ, int maxX, int maxZ,
                          long ignoreId, long free, long oldArea) {
        // The check order decides which status is reported: width, then area, then overlap, then
        // blocks. For example, with a minimum width of 5, a 4x20 rectangle is TOO_NARROW with
        // needed 5, even if it also overlaps.
        var c = config.get();
        long area = (long) (maxX - minX + 1) * (maxZ - minZ + 1);
        if (maxX - minX + 1 < c.minWidth() || maxZ - minZ + 1 < c.minWidth()) {
            return new Outcome(Status.TOO_NARROW, null, null, c.minWidth(), free);
        }
        if (area < c.minArea()) {
            return new Outcome(Status.TOO_SMALL, null, null, c.minArea(), free);
        }
        var conflict = overlap(world, minX, minZ, maxX, maxZ, ignoreId, 0);
        if (conflict != null) {
            return new Outcome(Status.OVERLAPS, null, conflict, 0, free);
        }
        // Only growth is charged. For example, going from 100 to 120 blocks with 30 free needs 20,
        // which passes.
        if (area - oldArea > free) {
            return new Outcome(Status.NOT_ENOUGH_BLOCKS, null, null, area - oldArea, free);
        }
        return null;
    }

    /**
     * A subclaim must lie inside its claim and clear its sibling
     * subclaims; size and blocks are not checked.
     */
    private Outcome checkSubclaim(RegionService.Region parent,
                                  int minX, int minZ, int maxX, int maxZ, long ignoreId) {
        // OUTSIDE names the parent as the conflict. Passing the parent id to overlap limits the
        // test to sibling subclaims, and ignoreId keeps a resized subclaim from colliding with
        // itself.
        if (!parent.encloses(minX, minZ, maxX, maxZ)) {
            return new Outcome(Status.OUTSIDE, null, parent, 0, 0);
        }
        var conflict = overlap(parent.world(), minX, minZ, maxX, maxZ, ignoreId, parent.id());
        return conflict == null ? null : new Outcome(Status.OVERLAPS, null, conflict, 0, 0);
    }

    private RegionService.Region overlap(UUID world, int minX, int minZ, int maxX, int maxZ, long ignoreId, long parent) {
        // Always runs against the live index; adopt uses the static form on its working copy.
        return overlap(index.chunks(), world, minX, minZ, maxX, maxZ, ignoreId, parent);
    }

    /**
     * Only regions with the given parent count: a subclaim is checked
     * against its siblings, and a claim (parent = 0) only against other
     * claims, so the subclaims inside it never refuse it.
     */
    private static RegionService.Region overlap(Map<UUID, Map<Long, RegionService.Region[]>> worlds,
                                                 UUID world, int minX, int minZ, int maxX, int maxZ,
                                                 long ignoreId, long parent) {
        // Scans every chunk cell the rectangle touches, inclusive at both ends. For example, x
        // from -5 to 20 covers chunks -1 to 1. A region spanning several cells may be tested more
        // than once, which only repeats a miss.
        var chunks = worlds.get(world);
        if (chunks == null) {
            return null;
        }
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                var cell = chunks.get(chunk(cx, cz));
                if (cell == null) {
                    continue;
                }
                for (RegionService.Region r : cell) {
                    // The parent test confines each check to one level: siblings for a subclaim,
                    // other claims for a claim.
                    if (r.id() != ignoreId && r.parent() == parent && r.overlaps(minX, minZ, maxX, maxZ)) {
                        return r;
                    }
                }
            }
        }
        return null;
    }

    /** Swap one region for another (either may be null) in a new index. */
    private void put(RegionService.Region old, RegionService.Region now) {
        // Copies the outer map, one world's cell map and the id map, then publishes them with one
        // volatile write. Only the world of now (or of old, when removing) is rebuilt; every
        // caller here replaces a region with one in the same world.
        var i = index;
        UUID world = (now != null ? now : old).world();
        var chunks = new HashMap<>(i.chunks());
        var cells = new HashMap<>(chunks.getOrDefault(world, Map.of()));
        var byId = new HashMap<>(i.byId());
        if (old != null) {
            byId.remove(old.id());
            forEachChunk(old, key -> {
                // The cell is expected to exist because old was indexed over these same chunks.
                // Emptied cells are dropped, since lookups treat a missing cell as empty.
                var kept = Arrays.stream(cells.get(key)).filter(r -> r.id() != old.id()).toArray(RegionService.Region[]::new);
                if (kept.length == 0) {
                    cells.remove(key);
                } else {
                    cells.put(key, kept);
                }
            });
        }
        if (now != null) {
            byId.put(now.id(), now);
            // Added after old is removed, so replacing a region with a copy of itself never leaves
            // two entries.
            add(cells, now);
        }
        chunks.put(world, cells);
        index = new Index(chunks, byId, i.groups());
    }

    private void putGroup(UUID id, GroupService.Group now) {
        // Reuses the region maps as they are; only the group map is copied.
        var i = index;
        var groups = new HashMap<>(i.groups());
        if (now == null) {
            groups.remove(id);
        } else {
            groups.put(id, now);
        }
        index = new Index(i.chunks(), i.byId(), groups);
    }

    // Copies the cell it joins: arrays are immutable once installed, and
    // the cell being replaced may still be visible to a reader holding the
    // old index.
    private static void add(Map<Long, RegionService.Region[]> cells, RegionService.Region r) {
        // A region is appended to the end of each cell it touches, and a cell with no regions yet
        // gets a one-element array.
        forEachChunk(r, key -> {
            var cell = cells.get(key);
            var grown = cell == null ? new RegionService.Region[1] : Arrays.copyOf(cell, cell.length + 1);
            grown[grown.length - 1] = r;
            cells.put(key, grown);
        });
    }

    private static void forEachChunk(RegionService.Region r, java.util.function.LongConsumer action) {
        // Chunk ranges are inclusive. For example, x from 0 to 16 touches chunks 0 and 1, since 16
        // >> 4 is 1.
        for (int cx = r.minX() >> 4; cx <= r.maxX() >> 4; cx++) {
            for (int cz = r.minZ() >> 4; cz <= r.maxZ() >> 4; cz++) {
                action.accept(chunk(cx, cz));
            }
        }
    }

    private static long chunk(int cx, int cz) {
        // cx goes in the high 32 bits and cz in the low 32, masked so a negative cz does not
        // sign-extend over cx. For example, cx 1 and cz -1 give 0x00000001FFFFFFFF.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    /**
     * Every caller holds the lock. Only the first change since the last drain submits a flush;
     * later ones join the pending list.
     */
    private void queue(Change change) {
        pending.add(change);
        if (!flushQueued) {
            flushQueued = true;
            submitFlush();
        }
    }

    private CompletableFuture<Void> submitFlush() {
        // Lets the completion handler know which batch this write took. It stays empty if the
        // write fails before the task runs, so nothing is put back twice.
        var taken = new AtomicReference<List<Change>>(List.of());
        return storage.<Void>write(c -> {
            List<Change> batch;
            synchronized (lock) {
                // Take the batch and clear the flag together, so a change
                // made while this runs queues a new flush.
                batch = pending;
                pending = new ArrayList<>();
                flushQueued = false;
            }
            // Recorded before saving, so the handler can return the batch to pending if a save
            // throws.
            taken.set(batch);
            // An error fails the whole batch, which is then put back for a
            // retry.
            for (Change change : batch) {
                change.save(c);
            }
            return null;
        }).whenComplete((v, error) -> {
            // getAndSet empties the holder, so the batch is handed back at most once.
            List<Change> batch = taken.getAndSet(List.of());
            if (error != null) {
                synchronized (lock) {
                    // The failed batch goes ahead of changes queued meanwhile, keeping write
                    // order. Clearing flushQueued lets the next queue submit a new flush.
                    var retry = new ArrayList<>(batch);
                    retry.addAll(pending);
                    pending = retry;
                    flushQueued = false;
                }
            }
            // A failure with an empty batch, e.g. from a flush with nothing pending, is not
            // logged. The returned future still completes with the error, so callers of flush see
            // it.
            if (error != null && !batch.isEmpty()) {
                log.log(Level.SEVERE, batch.size() + " claim changes are not saved yet; "
                        + "they stay in memory and are retried with the next change or shutdown", error);
            }
        });
    }

    /** The journal's subject for a player, named when the name is known. */
    private JournalEvent.Actor subject(UUID player) {
        // Falls back to the UUID text when names has no name for the player.
        String name = names.apply(player);
        return new JournalEvent.Actor(player, name == null ? player.toString() : name);
    }

    static String name(RegionService.Trust level) {
        // Gives the lowercase form that the claims_trust CHECK accepts and that load uppercases
        // back.
        return level.name().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * The text always ends in "}", which trustedJson relies on to append fields. "restricted"
     * appears only when true.
     */
    private static String json(RegionService.Region r) {
        // Subclaims also record their parent and whether they are restricted.
        return "{\"id\":%d,\"world\":\"%s\",\"min_x\":%d,\"min_z\":%d,\"max_x\":%d,\"max_z\":%d,\"area\":%d%s}"
                .formatted(r.id(), r.world(), r.minX(), r.minZ(), r.maxX(), r.maxZ(), r.area(),
                r.subclaim() ? ",\"parent\":" + r.parent()
                        + (r.restricted() ? ",\"restricted\":true" : "") : "");
    }

    /** json plus the claim's trust table. */
    private static String trustedJson(RegionService.Region r) {
        // Entries are sorted as text so the same trust map always prints the same way; keys are
        // "public" or a UUID.
        String trusted = r.trust().entrySet().stream().map(e -> "\""
                + (e.getKey().equals(RegionService.Region.PUBLIC) ? "public" : e.getKey().toString())
                + "\":\"" + name(e.getValue()) + "\"").sorted().collect(Collectors.joining(","));
        String claim = json(r);
        return claim.substring(0, claim.length() - 1)
                + ",\"trust\":{" + trusted + "}}";
    }

    /** Before-image of a removal: claim plus its subclaims, self-contained for restore. */
    private static String removedJson(RegionService.Region r, List<RegionService.Region> subs) {
        // The subclaims array is spliced in before the closing brace, giving the self-contained
        // before-image that removedClaim reads.
        String claim = trustedJson(r);
        if (subs.isEmpty()) {
            return claim;
        }
        return claim.substring(0, claim.length() - 1) + ",\"subclaims\":["
                + subs.stream().map(Claims::trustedJson).collect(Collectors.joining(",")) + "]}";
    }

    /** Record of an adoption: the claim, its subclaims, and where they came from. */
    private static String adoptedJson(RegionService.Region r, List<RegionService.Region> subs, String from) {
        // Adds the adoption's source label inside the same object.
        String claim = removedJson(r, subs);
        return claim.substring(0, claim.length() - 1) + ",\"from\":\"" + from + "\"}";
    }

    private static String groupJson(GroupService.Group g, List<Long> claims) {
        // Members are sorted for stable output. The claims list is List.toString with spaces
        // removed, e.g. "[3, 7]" becomes "[3,7]".
        String members = g.members().stream().map(UUID::toString).sorted()
                .map(u -> "\"" + u + "\"").collect(Collectors.joining(","));
        return "{\"id\":\"%s\",\"name\":\"%s\",\"members\":[%s]%s}"
                .formatted(g.id(), g.name(), members,
                        claims == null ? "" : ",\"claims\":" + claims.toString().replace(" ", ""));
    }

    private static String memberJson(GroupService.Group g, UUID player, boolean member) {
        // Records the member state on one side of a change; member() calls it twice, once with
        // each value.
        return "{\"group\":\"%s\",\"name\":\"%s\",\"player\":\"%s\",\"member\":%s}"
                .formatted(g.id(), g.name(), player, member);
    }

    private static String nameJson(long claim, String name) {
        // Names arriving here passed CLAIM_NAME, which admits no double quote or backslash, so
        // plain quoting yields valid JSON; null prints as a JSON null.
        return "{\"claim\":%d,\"name\":%s}".formatted(claim, name == null ? "null" : "\"" + name + "\"");
    }

    private static String flagJson(long claim, Flag flag, Boolean on) {
        // A null Boolean formats as null, recording "back to the server rule".
        return "{\"claim\":%d,\"flag\":\"%s\",\"on\":%s}".formatted(claim, flag.key(), on);
    }

    private static String trustJson(long claim, String player, RegionService.Trust level) {
        // player is already a label ("public", "group:<id>" or a UUID), and a null level prints as
        // JSON null for a grant that did not exist or was removed.
        return "{\"claim\":%d,\"player\":\"%s\",\"level\":%s}"
                .formatted(claim, player, level == null ? "null" : "\"" + name(level) + "\"");
    }
}
