/*
 * Builds one JSON snapshot of every live module config, server details, economy analytics read
 * from SQLite tables and recent journal entries, and edits configs through JSON patches.
 * previewPatch deep-merges each module's part of a patch over its current config, diffs it field
 * by field, refuses privileged paths and runs the handle's validator. applyPatch reuses that plan:
 * it copies the target files into studio/rollbacks/<id> with a manifest, writes the new YAML, runs
 * the caller's reload and records a journal event. rollback reads such a manifest back and
 * restores the copies. Each of these methods takes its config set from allConfigs, which lists the
 * kernel first.
 */
package dev.torrivan.w.kernel.studio;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.torrivan.w.api.JournalEvent;
import dev.torrivan.w.api.JournalService;
import dev.torrivan.w.api.WStorage;
import dev.torrivan.w.kernel.config.ConfigHandle;
import dev.torrivan.w.kernel.config.ConfigLoader;
import dev.torrivan.w.kernel.config.ModuleConfigs;
import dev.torrivan.w.kernel.config.Problem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Studio: exports a single JSON "snapshot" of all live configs + server info + economy analytics +
 * journal tail, and applies validated config patches with an automatic rollback snapshot.
 */
public final class StudioBridge {

    private static final Gson PRETTY =
            new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Second-precision UTC stamp used in snapshot file names and as the first part of rollback
     * IDs; two exports in the same second resolve to the same file name, and the later write
     * replaces the earlier one.
     */
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC);

    private final JavaPlugin host;
    private final String kernelModuleName;
    /**
     * The kernel's own config, which allConfigs lists under kernelModuleName ahead of the
     * registered module configs.
     */
    private final ConfigHandle<?> hostConfig;
    private final ModuleConfigs moduleConfigs;
    /**
     * May be null; readEconomyAnalytics then reports economy data as unavailable without touching
     * any database.
     */
    private final WStorage storage;
    private final JournalService journal;

    /** One field-level change inside one module's config. */
    public record FieldDiff(String module, String path, JsonElement before, JsonElement after) {}

    /** Result of previewing a patch: changes + any validation errors + the files that would be written. */
    public record PatchPlan(boolean ok, List<FieldDiff> diffs, List<String> errors,
                            Map<String, String> mergedYamlByModule) {}

    /**
     * rollbackId is null whenever no rollback snapshot is handed back: on a failed plan, on a plan
     * with no effective change, or on an I/O failure.
     */
    public record ApplyResult(boolean ok, String rollbackId, List<FieldDiff> diffs, List<String> errors) {}

    public StudioBridge(final JavaPlugin host, final String kernelModuleName,
                        final ConfigHandle<?> hostConfig, final ModuleConfigs moduleConfigs,
                        final WStorage storage, final JournalService journal) {
        this.host = host;
        this.kernelModuleName = kernelModuleName;
        this.hostConfig = hostConfig;
        this.moduleConfigs = moduleConfigs;
        this.storage = storage;
        this.journal = journal;
    }

    /**
     * Resolved afresh on each call; nothing here creates the directory, so each writer calls
     * createDirectories before writing.
     */
    public Path studioDir() {
        return host.getDataFolder().toPath().resolve("studio");
    }

    /** Every live config keyed by its module name (kernel first, then registered modules). */
    public Map<String, ConfigHandle<?>> allConfigs() {
        // Insertion order puts the kernel first; a module registered under the kernel's name would
        // replace the kernel handle while keeping the first position.
        final Map<String, ConfigHandle<?>> map = new LinkedHashMap<>();
        map.put(kernelModuleName, hostConfig);
        for (final ModuleConfigs.Entry e : moduleConfigs.entries()) {
            map.put(e.moduleName(), e.handle());
        }
        return map;
    }

    /** Build the full dashboard snapshot (config + schema + economy analytics + journal tail). */
    public CompletableFuture<JsonObject> buildSnapshot() {
        final JsonObject root = new JsonObject();
        root.addProperty("formatVersion", 1);
        root.addProperty("generatedAt", Instant.now().toString());

        final JsonObject server = new JsonObject();
        server.addProperty("name", host.getServer().getName());
        server.addProperty("minecraftVersion", host.getServer().getMinecraftVersion());
        server.addProperty("javaVersion", System.getProperty("java.version"));
        server.addProperty("pluginName", host.getName());
        server.addProperty("pluginVersion", host.getPluginMeta().getVersion());
        root.add("server", server);

        // The config section is built synchronously on the caller's thread; schema text is parsed
        // into a tree so the snapshot embeds it as structure rather than as a quoted string.
        final JsonObject modules = new JsonObject();
        allConfigs().forEach((name, handle) -> {
            final JsonObject mod = new JsonObject();
            mod.addProperty("file", handle.label());
            mod.add("schema", JsonParser.parseString(handle.schemaJson()));
            mod.add("config", handle.currentJson());
            final JsonArray priv = new JsonArray();
            handle.privilegedPaths().forEach(priv::add);
            mod.add("privilegedPaths", priv);
            modules.add(name, mod);
        });
        root.add("modules", modules);

        // The economy and journal reads are separate futures; if either fails, the future returned
        // by this method completes exceptionally.
        final CompletableFuture<JsonObject> ecoFuture = readEconomyAnalytics();
        final CompletableFuture<JsonArray> journalFuture = journal.recent(null, null, 150).thenApply(entries -> {
            final JsonArray arr = new JsonArray();
            for (final JournalService.Entry e : entries) {
                final JsonObject o = new JsonObject();
                o.addProperty("id", e.id());
                o.addProperty("at", e.at().toString());
                o.addProperty("module", e.module());
                o.addProperty("type", e.event().type());
                o.addProperty("actor", e.event().actor().name());
                // addProperty with a null string stores JSON null, so a missing subject still
                // appears as a key.
                o.addProperty("subject", e.event().subject() == null ? null : e.event().subject().name());
                o.addProperty("cause", e.event().cause());
                if (e.event().before() != null) {
                    // Before and after strings are parsed as JSON; a string the parser rejects
                    // throws inside this stage and fails the whole snapshot.
                    o.add("before", JsonParser.parseString(e.event().before()));
                }
                if (e.event().after() != null) {
                    o.add("after", JsonParser.parseString(e.event().after()));
                }
                arr.add(o);
            }
            return arr;
        });

        // allOf runs this stage only after both futures have finished, so the join calls return at
        // once.
        return CompletableFuture.allOf(ecoFuture, journalFuture).thenApply(v -> {
            root.add("economy", ecoFuture.join());
            root.add("journal", journalFuture.join());
            return root;
        });
    }

    /** Write the snapshot to studio/snapshot-<ts>.json and return its path. */
    public CompletableFuture<Path> exportSnapshotToDisk() {
        // An IOException is rethrown unchecked, so the returned future completes exceptionally
        // instead of yielding a path.
        return buildSnapshot().thenApply(snapshot -> {
            try {
                final Path dir = studioDir();
                Files.createDirectories(dir);
                final Path out = dir.resolve("snapshot-" + STAMP.format(Instant.now()) + ".json");
                Files.writeString(out, PRETTY.toJson(snapshot) + "\n", StandardCharsets.UTF_8);
                return out;
            } catch (final IOException e) {
                throw new RuntimeException("Could not write Studio snapshot: " + e.getMessage(), e);
            }
        });
    }

    /** Validate a patch payload and compute its field-level diff. NEVER writes anything. */
    public PatchPlan previewPatch(final String patchJson) {
        final List<FieldDiff> diffs = new ArrayList<>();
        final List<String> errors = new ArrayList<>();
        final Map<String, String> mergedYaml = new LinkedHashMap<>();

        final JsonObject root;
        try {
            final JsonElement parsed = JsonParser.parseString(patchJson);
            // Any top-level shape other than an object holding a "modules" object is rejected
            // before any module is examined.
            if (!parsed.isJsonObject() || !parsed.getAsJsonObject().has("modules")
                    || !parsed.getAsJsonObject().get("modules").isJsonObject()) {
                return new PatchPlan(false, List.of(),
                        List.of("Patch must be a JSON object with a \"modules\" object."), Map.of());
            }
            root = parsed.getAsJsonObject().getAsJsonObject("modules");
        } catch (final RuntimeException e) {
            // Gson reports malformed input with unchecked exceptions, hence the RuntimeException
            // catch.
            return new PatchPlan(false, List.of(), List.of("Invalid JSON patch: " + e.getMessage()), Map.of());
        }

        final Map<String, ConfigHandle<?>> configs = allConfigs();
        // Errors are collected across all modules rather than stopping at the first, so one
        // preview reports every problem.
        for (final Map.Entry<String, JsonElement> entry : root.entrySet()) {
            final String module = entry.getKey();
            final ConfigHandle<?> handle = configs.get(module);
            if (handle == null) {
                errors.add("Unknown or unloaded module \"" + module + "\".");
                continue;
            }
            if (!entry.getValue().isJsonObject()) {
                errors.add("Patch for module \"" + module + "\" must be a JSON object.");
                continue;
            }
            // Merge the patch over the current config (deep), then re-validate the whole file.
            final JsonObject current = handle.currentJson().getAsJsonObject();
            // Example: current {a:{x:1,y:2}} patched with {a:{y:3}} merges to {a:{x:1,y:3}}, and
            // diffObjects yields one entry at path a.y, from 2 to 3.
            final JsonObject merged = deepMerge(current, entry.getValue().getAsJsonObject());

            final List<FieldDiff> modDiffs = new ArrayList<>();
            diffObjects(module, "", current, merged, modDiffs);
            // Refuse to allow patches to touch privileged fields.
            final Set<String> privileged = handle.privilegedPaths();
            for (final FieldDiff d : modDiffs) {
                // A refused path adds an error but does not stop this module's validation, so the
                // same preview can also list schema errors.
                if (isPrivileged(d.path(), privileged)) {
                    errors.add("Refused privileged setting \"" + module + "." + d.path()
                            + "\": edit this directly on the server filesystem.");
                }
            }

            // The whole merged object is serialized and validated, so the validator sees the
            // complete file, untouched fields included.
            final String candidateJson = PRETTY.toJson(merged);
            final ConfigLoader.Result<?> validation = handle.validateYaml(candidateJson);
            for (final Problem p : validation.problems()) {
                // Problems that are not errors, such as warnings, are dropped here and never reach
                // the plan.
                if (p.isError()) {
                    errors.add(module + ": " + p);
                }
            }
            // A module enters the plan only when validation passed and something changed, so a
            // patch that repeats current values produces no YAML entry. Entries can be added even
            // while privileged-path or other modules' errors exist, so ok is decided from the
            // error list alone.
            if (validation.ok() && !modDiffs.isEmpty()) {
                diffs.addAll(modDiffs);
                mergedYaml.put(module, handle.formatYaml((Record) validation.value()));
            }
        }
        // The copies make the returned lists and map unmodifiable.
        return new PatchPlan(errors.isEmpty(), List.copyOf(diffs), List.copyOf(errors), Map.copyOf(mergedYaml));
    }

    /**
     * Apply a patch: validate everything first (any validation error aborts with no files written),
     * auto-backup the affected configs, then write them and request a kernel-wide reload.
     */
    public ApplyResult applyPatch(final String patchJson, final CommandSender actor, final Runnable reloadAll) {
        // Nothing is written unless the entire plan passed, so one bad module blocks the changes
        // for every other module in the same patch.
        final PatchPlan plan = previewPatch(patchJson);
        if (!plan.ok()) {
            return new ApplyResult(false, null, plan.diffs(), plan.errors());
        }
        // No effective change: report success with no rollback snapshot, no reload and no journal
        // entry.
        if (plan.mergedYamlByModule().isEmpty()) {
            return new ApplyResult(true, null, List.of(), List.of());
        }

        // Backup BEFORE any write.
        final String rollbackId = STAMP.format(Instant.now()) + "-" + UUID.randomUUID().toString().substring(0, 6);
        // The ID is the UTC stamp, a hyphen and the first six characters of a random UUID, 15 + 1
        // + 6 = 22 characters, which fits the 4-to-64 range that rollback accepts.
        final Path rollbackDir = studioDir().resolve("rollbacks").resolve(rollbackId);
        final Map<String, ConfigHandle<?>> configs = allConfigs();
        try {
            Files.createDirectories(rollbackDir);
            final JsonObject manifest = new JsonObject();
            manifest.addProperty("rollbackId", rollbackId);
            manifest.addProperty("createdAt", Instant.now().toString());
            manifest.addProperty("actor", actor.getName());
            final JsonArray files = new JsonArray();
            for (final String module : plan.mergedYamlByModule().keySet()) {
                final ConfigHandle<?> h = configs.get(module);
                final String backupName = module + ".yml";
                // If the config file does not exist yet, no copy is made but the manifest still
                // lists the module; rollback skips entries whose backup is missing, so such a file
                // keeps the written content.
                if (Files.isRegularFile(h.file())) {
                    Files.copy(h.file(), rollbackDir.resolve(backupName));
                }
                final JsonObject f = new JsonObject();
                f.addProperty("module", module);
                f.addProperty("backup", backupName);
                files.add(f);
            }
            manifest.add("files", files);
            // The manifest is written after every copy has succeeded and before any config file is
            // overwritten.
            Files.writeString(rollbackDir.resolve("manifest.json"), PRETTY.toJson(manifest) + "\n",
                    StandardCharsets.UTF_8);

            // Write the new configs, then reload everything.
            for (final Map.Entry<String, String> e : plan.mergedYamlByModule().entrySet()) {
                final ConfigHandle<?> h = configs.get(e.getKey());
                // Parent directories are created because a module's file may not exist yet.
                Files.createDirectories(h.file().toAbsolutePath().getParent());
                Files.writeString(h.file(), e.getValue(), StandardCharsets.UTF_8);
            }
        } catch (final IOException e) {
            // An I/O failure returns no rollback ID and skips reload and journaling; config files
            // written before the failure stay on disk, and the backups stay in the rollback
            // directory.
            return new ApplyResult(false, null, plan.diffs(), List.of("Failed writing config files: " + e.getMessage()));
        }

        // The reload runs only after every file has been written, and before the journal entry is
        // recorded.
        reloadAll.run();
        // The after payload is JSON built by string concatenation, holding the rollback ID and the
        // number of field diffs.
        journal.record(kernelModuleName, new JournalEvent("studio.apply", JournalEvent.Actor.sender(actor), null,
                "/wplugins studio apply", null, "{\"rollbackId\":\"" + rollbackId + "\",\"changed\":" + plan.diffs().size() + "}"));
        return new ApplyResult(true, rollbackId, plan.diffs(), List.of());
    }

    /** Restore configs to the state captured at rollbackId, then reload. */
    public List<String> rollback(final String rollbackId, final CommandSender actor, final Runnable reloadAll) {
        // The pattern allows only letters, digits, underscores and hyphens, so the ID holds no
        // path separators or dots and resolves to a direct child of rollbacks.
        if (rollbackId == null || !rollbackId.matches("[A-Za-z0-9_-]{4,64}")) {
            return List.of("Invalid rollback ID.");
        }
        final Path dir = studioDir().resolve("rollbacks").resolve(rollbackId);
        final Path manifestFile = dir.resolve("manifest.json");
        if (!Files.isRegularFile(manifestFile)) {
            return List.of("Rollback snapshot \"" + rollbackId + "\" not found.");
        }
        final Map<String, ConfigHandle<?>> configs = allConfigs();
        try {
            final JsonObject manifest = JsonParser
                    .parseString(Files.readString(manifestFile, StandardCharsets.UTF_8)).getAsJsonObject();
            // Entries whose module is not among the current configs, or whose backup copy is
            // absent, are skipped without an error.
            for (final JsonElement el : manifest.getAsJsonArray("files")) {
                final JsonObject f = el.getAsJsonObject();
                final String module = f.get("module").getAsString();
                final String backup = f.get("backup").getAsString();
                final ConfigHandle<?> h = configs.get(module);
                final Path src = dir.resolve(backup);
                if (h != null && Files.isRegularFile(src)) {
                    // Backup contents are written straight over the live file; no new rollback
                    // snapshot is taken of the state being replaced.
                    Files.writeString(h.file(), Files.readString(src, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
                }
            }
            // The reload and the journal entry happen only if every restore step completed without
            // throwing.
            reloadAll.run();
            journal.record(kernelModuleName, new JournalEvent("studio.rollback", JournalEvent.Actor.sender(actor), null,
                    "/wplugins studio rollback " + rollbackId, null, "{\"rollbackId\":\"" + rollbackId + "\"}"));
            return List.of();
        } catch (final IOException | RuntimeException e) {
            // RuntimeException is caught too, since a manifest lacking the files array or its
            // fields makes the Gson accessors or the loop throw.
            return List.of("Rollback failed: " + e.getMessage());
        }
    }

    /** Cheap read-only economy analytics straight off the economy_* DB tables. */
    private CompletableFuture<JsonObject> readEconomyAnalytics() {
        if (storage == null) {
            return CompletableFuture.completedFuture(emptyEconomy());
        }
        // The first query reads SQLite's catalog; without an economy_balances table the empty
        // shape is returned and no other query runs.
        return storage.read(c -> {
            // Economy tables may not exist. Detect first.
            try (final PreparedStatement check = c.prepareStatement(
                    "SELECT name FROM sqlite_master WHERE type='table' AND name='economy_balances'");
                 final ResultSet rs = check.executeQuery()) {
                if (!rs.next()) {
                    return emptyEconomy();
                }
            }

            final JsonObject eco = new JsonObject();
            eco.addProperty("available", true);

            long totalSupply = 0;
            int playerCount = 0;
            final JsonArray top = new JsonArray();
            try (final PreparedStatement ps = c.prepareStatement(
                    "SELECT account, currency, balance FROM economy_balances"
                            + " WHERE account LIKE 'player:%' ORDER BY balance DESC");
                 final ResultSet rs = ps.executeQuery()) {
                // Rows arrive in descending balance order, so the first 15 become topHolders.
                // Negative balances add zero to totalSupply, supply sums across currencies, and
                // playerCount counts rows, so an account with two currencies counts twice.
                while (rs.next()) {
                    final long bal = rs.getLong("balance");
                    totalSupply += Math.max(0, bal);
                    playerCount++;
                    if (top.size() < 15) {
                        final String acct = rs.getString("account");
                        final JsonObject row = new JsonObject();
                        row.addProperty("account", resolveAccountDisplay(acct));
                        row.addProperty("currency", rs.getString("currency"));
                        row.addProperty("balance", bal);
                        top.add(row);
                    }
                }
            }
            eco.addProperty("totalSupply", totalSupply);
            eco.addProperty("playerAccounts", playerCount);
            eco.add("topHolders", top);

            // 24h window — derived from economy_transactions.at (epoch ms).
            final long since = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
            // since is the current time minus 86,400,000 ms. Only the 100 newest transactions by
            // id are scanned, so the 24h totals cover at most those 100 rows even when more fall
            // inside the window.
            long mint24h = 0;
            long burn24h = 0;
            long transfer24h = 0;
            int txCount24h = 0;
            final JsonArray anomalies = new JsonArray();
            final JsonArray recent = new JsonArray();
            try (final PreparedStatement ps = c.prepareStatement(
                    "SELECT id, at, currency, from_account, to_account, amount, actor, cause"
                            + " FROM economy_transactions ORDER BY id DESC LIMIT 100");
                 final ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    final long at = rs.getLong("at");
                    final String from = rs.getString("from_account");
                    final String to = rs.getString("to_account");
                    final long amount = rs.getLong("amount");
                    final String actor = rs.getString("actor");
                    final String cause = rs.getString("cause");

                    if (at >= since) {
                        txCount24h++;
                        // Money coming from "system:world" counts as minted and money going to it
                        // as burned; anything else is a transfer.
                        if ("system:world".equals(from)) {
                            mint24h += amount;
                            // Example: with totalSupply 1000 the threshold is 1000 / 4 = 250, so a
                            // mint of 300 by any actor other than CONSOLE, matched
                            // case-insensitively, is flagged HIGH. totalSupply counts only
                            // positive player balances, and a supply of zero disables the check.
                            if (totalSupply > 0 && amount > totalSupply / 4 && !"CONSOLE".equalsIgnoreCase(actor)) {
                                final JsonObject a = new JsonObject();
                                a.addProperty("severity", "HIGH");
                                a.addProperty("code", "LARGE_MINT_SPIKE");
                                a.addProperty("message", "Single mint of " + amount + " to " + to + " by " + actor
                                        + " (>25% of supply)");
                                anomalies.add(a);
                            }
                        } else if ("system:world".equals(to)) {
                            burn24h += amount;
                        } else {
                            transfer24h += amount;
                        }
                    }

                    // recentTransactions keeps the first 50 scanned rows whatever their age, with
                    // account names resolved for display.
                    if (recent.size() < 50) {
                        final JsonObject tx = new JsonObject();
                        tx.addProperty("id", rs.getLong("id"));
                        tx.addProperty("at", Instant.ofEpochMilli(at).toString());
                        tx.addProperty("currency", rs.getString("currency"));
                        tx.addProperty("from", resolveAccountDisplay(from));
                        tx.addProperty("to", resolveAccountDisplay(to));
                        tx.addProperty("amount", amount);
                        tx.addProperty("actor", actor);
                        tx.addProperty("cause", cause);
                        recent.add(tx);
                    }
                }
            }

            // Faucet/sink ratio: if minting exceeds 3x burning over the last 24h, flag it.
            if (mint24h > 0 && burn24h > 0 && mint24h > burn24h * 3) {
                // Example: mint 700 against burn 200 is flagged because 700 > 200 × 3 = 600; with
                // no burn at all the ratio check is skipped.
                final JsonObject a = new JsonObject();
                a.addProperty("severity", "WARN");
                a.addProperty("code", "INFLATION_RATIO");
                a.addProperty("message", "24h faucet/sink ratio exceeds 3:1 (mint=" + mint24h + ", burn=" + burn24h + ")");
                anomalies.add(a);
            }

            eco.addProperty("mint24h", mint24h);
            eco.addProperty("burn24h", burn24h);
            eco.addProperty("transferVolume24h", transfer24h);
            eco.addProperty("txCount24h", txCount24h);
            eco.add("anomalies", anomalies);
            eco.add("recentTransactions", recent);
            return eco;
        });
    }

    /** Map a {@code player:<uuid>} account to {@code player:<name>} using the server's known players. */
    private String resolveAccountDisplay(final String account) {
        // A null account, one without the player: prefix, a suffix that is not a UUID, or a player
        // whose name is unknown or blank comes back unchanged.
        if (account != null && account.startsWith("player:")) {
            try {
                final UUID id = UUID.fromString(account.substring("player:".length()));
                final String name = host.getServer().getOfflinePlayer(id).getName();
                if (name != null && !name.isBlank()) {
                    return "player:" + name;
                }
            } catch (final IllegalArgumentException ignored) {
                // non-UUID; return as-is
            }
        }
        return account;
    }

    /**
     * Holds the same keys as the populated result, with available set to false, so readers see one
     * shape whether or not economy data exists.
     */
    private static JsonObject emptyEconomy() {
        final JsonObject eco = new JsonObject();
        eco.addProperty("available", false);
        eco.addProperty("totalSupply", 0);
        eco.addProperty("playerAccounts", 0);
        eco.addProperty("mint24h", 0);
        eco.addProperty("burn24h", 0);
        eco.addProperty("transferVolume24h", 0);
        eco.addProperty("txCount24h", 0);
        eco.add("topHolders", new JsonArray());
        eco.add("anomalies", new JsonArray());
        eco.add("recentTransactions", new JsonArray());
        return eco;
    }

    /**
     * Paths come from diffObjects, which reports a parent path only when an object was replaced by
     * a non-object, a non-object by an object, or a key was newly added.
     */
    private static boolean isPrivileged(final String path, final Set<String> privilegedPaths) {
        for (final String p : privilegedPaths) {
            // Matches the exact path, anything under it, or a parent replaced whole (a diff at
            // "a" for privileged "a.b"). The trailing dot keeps a privileged "econ" from also
            // blocking "economy".
            if (path.equals(p) || path.startsWith(p + ".") || p.startsWith(path + ".")) {
                return true;
            }
        }
        return false;
    }

    /** Deep-merge {@code patch} over {@code base} WITHOUT deleting fields absent from the patch. */
    private static JsonObject deepMerge(final JsonObject base, final JsonObject patch) {
        // Merges on a deep copy, so the live config tree is left untouched. A patch object
        // recurses only when the base also holds an object at that key; otherwise it replaces the
        // value whole, and a JSON null stores null instead of removing the key.
        final JsonObject out = base.deepCopy();
        for (final Map.Entry<String, JsonElement> e : patch.entrySet()) {
            final String key = e.getKey();
            final JsonElement val = e.getValue();
            if (val.isJsonObject() && out.has(key) && out.get(key).isJsonObject()) {
                out.add(key, deepMerge(out.getAsJsonObject(key), val.getAsJsonObject()));
            } else {
                out.add(key, val.deepCopy());
            }
        }
        return out;
    }

    /** Flat, dotted-path diff between two objects. */
    private static void diffObjects(final String module, final String prefix, final JsonObject before,
                                    final JsonObject after, final List<FieldDiff> out) {
        // Walking only the after keys is enough because deepMerge never drops keys, so no removals
        // can occur; a key absent before is reported with a null before value.
        for (final String key : after.keySet()) {
            final String path = prefix.isEmpty() ? key : prefix + "." + key;
            final JsonElement b = before.get(key);
            final JsonElement a = after.get(key);
            if (b != null && b.isJsonObject() && a != null && a.isJsonObject()) {
                diffObjects(module, path, b.getAsJsonObject(), a.getAsJsonObject(), out);
            } else if (b == null ? a != null : !b.equals(a)) {
                out.add(new FieldDiff(module, path, b, a));
            }
        }
    }
}
