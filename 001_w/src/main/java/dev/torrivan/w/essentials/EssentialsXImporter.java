/*
 * Walks an EssentialsX data folder in two passes: first the per-player userdata YAML files and
 * their homes maps, then the warps folder, where each file is one warp. Each parsed location goes
 * to the given EssentialsStore unless dryRun is set. Both passes share loadMap to read a file into
 * a map and parseLocation to turn a map into a SavedLoc, which relies on resolveWorld and num.
 * Files or entries that fail a check add to skipped instead of throwing, but a failure to list a
 * folder propagates as IOException.
 */
package dev.torrivan.w.essentials;

import dev.torrivan.w.api.JournalEvent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Best-effort reader of an EssentialsX data folder: per-player {@code userdata/<uuid>.yml}
 * homes and top-level {@code warps/*.yml}. Spawn and kits are not imported. Unparseable
 * files are counted and skipped, not fatal.
 */
final class EssentialsXImporter {

    /**
     * homes and warps count accepted entries, whether written or, in a dry run, only counted;
     * skipped counts rejected files and entries together.
     */
    record Result(int homes, int warps, int skipped) {}

    private EssentialsXImporter() {
    }

    /**
     * The homes pass runs before the warps pass, and a missing folder yields zero for its pass. A
     * dry run counts exactly as a real run would, so a preview reports the same numbers for the
     * same files.
     */
    static Result importFrom(Path essentialsDir, EssentialsStore store, boolean dryRun, JournalEvent.Actor actor) throws IOException {
        int homes = 0, warps = 0, skipped = 0;
        // SafeConstructor builds only standard maps, lists and scalars from the YAML, not
        // arbitrary Java classes.
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));

        Path userdata = essentialsDir.resolve("userdata");
        if (Files.isDirectory(userdata)) {
            List<Path> files;
            try (Stream<Path> s = Files.list(userdata)) {
                // Sorting by path fixes the processing order, so repeated runs over the same
                // folder write in the same sequence.
                files = s.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(".yml"))
                    .sorted()
                    .toList();
            }
            for (Path file : files) {
                String base = file.getFileName().toString();
                // Strips the four-character ".yml" suffix that the filter guarantees. For example,
                // "notes.yml" gives "notes", UUID.fromString then throws, and the file counts as
                // skipped.
                String stem = base.substring(0, base.length() - 4);
                UUID playerUuid;
                try {
                    playerUuid = UUID.fromString(stem);
                } catch (IllegalArgumentException e) {
                    skipped++;
                    continue;
                }
                Map<?, ?> root = loadMap(yaml, file);
                if (root == null) {
                    skipped++;
                    continue;
                }
                // The UUID text is used as the player name when last-account-name is absent or blank.
                String playerName = root.get("last-account-name") instanceof String s && !s.isBlank() ? s : stem;
                // A player file without a homes map is passed over without counting as skipped.
                if (!(root.get("homes") instanceof Map<?, ?> homeMap)) {
                    continue;
                }
                for (Map.Entry<?, ?> e : homeMap.entrySet()) {
                    // Keys are stringified, so numeric YAML keys still go through the name check.
                    String name = String.valueOf(e.getKey());
                    if (!EssentialsStore.validName(name) || !(e.getValue() instanceof Map<?, ?> loc)) {
                        skipped++;
                        continue;
                    }
                    Optional<EssentialsStore.SavedLoc> parsed = parseLocation(loc);
                    if (parsed.isEmpty()) {
                        skipped++;
                        continue;
                    }
                    if (!dryRun) {
                        store.setHome(playerUuid, playerName, name, parsed.get(), actor, "import-essentialsx");
                    }
                    homes++;
                }
            }
        }

        Path warpsDir = essentialsDir.resolve("warps");
        if (Files.isDirectory(warpsDir)) {
            List<Path> files;
            try (Stream<Path> s = Files.list(warpsDir)) {
                files = s.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(".yml"))
                    .sorted()
                    .toList();
            }
            for (Path file : files) {
                String base = file.getFileName().toString();
                String name = base.substring(0, base.length() - 4);
                if (!EssentialsStore.validName(name)) {
                    skipped++;
                    continue;
                }
                Map<?, ?> root = loadMap(yaml, file);
                // A file that can't be read or isn't a mapping is skipped just like one that lacks
                // a world or coordinates.
                Optional<EssentialsStore.SavedLoc> parsed = root == null ? Optional.empty() : parseLocation(root);
                if (parsed.isEmpty()) {
                    skipped++;
                    continue;
                }
                if (!dryRun) {
                    store.setWarp(name, parsed.get(), actor, "import-essentialsx");
                }
                warps++;
            }
        }
        return new Result(homes, warps, skipped);
    }

    /**
     * Any read error, any YAML parse exception, or a top-level value that isn't a mapping yields
     * null, and callers count the file as skipped.
     */
    private static Map<?, ?> loadMap(Yaml yaml, Path file) {
        try {
            Object parsed = yaml.load(Files.readString(file, StandardCharsets.UTF_8));
            return parsed instanceof Map<?, ?> m ? m : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static Optional<EssentialsStore.SavedLoc> parseLocation(Map<?, ?> map) {
        World world = resolveWorld(map.get("world"), map.get("world-name"));
        Double x = num(map.get("x")), y = num(map.get("y")), z = num(map.get("z"));
        if (world == null || x == null || y == null || z == null) {
            return Optional.empty();
        }
        Double yaw = num(map.get("yaw")), pitch = num(map.get("pitch"));
        // Missing or non-numeric yaw and pitch default to 0. The world UID and key come from the
        // loaded world, not from the file.
        return Optional.of(new EssentialsStore.SavedLoc(world.getUID(), world.getKey().asString(),
            x, y, z, yaw == null ? 0f : yaw.floatValue(), pitch == null ? 0f : pitch.floatValue()));
    }

    /** {@code world} may hold a UUID or a name, and {@code world-name} a name; a name
     *  matches either the world's name or its key, ignoring case. */
    private static World resolveWorld(Object worldField, Object worldNameField) {
        if (worldField instanceof String s) {
            try {
                World w = Bukkit.getWorld(UUID.fromString(s));
                if (w != null) {
                    return w;
                }
            } catch (IllegalArgumentException ignored) {
                // not a UUID — treat as a name
            }
        }
        // world-name takes precedence as the name to match. Otherwise a world value that didn't
        // resolve as a loaded world's UUID is tried as a name.
        String want = worldNameField instanceof String s ? s : (worldField instanceof String s2 ? s2 : null);
        if (want != null) {
            for (World w : Bukkit.getWorlds()) {
                if (w.getName().equalsIgnoreCase(want) || w.getKey().asString().equalsIgnoreCase(want)) {
                    return w;
                }
            }
        }
        return null;
    }

    /**
     * Accepts YAML numbers and numeric strings with surrounding whitespace trimmed, so " 64.5"
     * gives 64.5. Anything else gives null, which makes a required coordinate fail.
     */
    private static Double num(Object v) {
        if (v instanceof Number n) {
            return n.doubleValue();
        }
        if (v instanceof String s) {
            try {
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
