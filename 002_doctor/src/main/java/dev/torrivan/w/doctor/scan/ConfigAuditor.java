/*
 * Audits a server directory's server.properties, bukkit.yml, spigot.yml and two Paper config files
 * against a target version and the host Java major, returning a list of ConfigFinding entries.
 * audit loads each file once through readProperties and readYamlMap, which turn missing or
 * unreadable files into null or an empty map, then runs independent checks that walk nested YAML
 * maps with mapAt, valueAt and pathExists. Version gates go through isAtLeast, which compares only
 * the first major.minor pair found in the version string. Nothing is kept between calls.
 */
package dev.torrivan.w.doctor.scan;

import dev.torrivan.w.doctor.libs.snakeyaml.LoaderOptions;
import dev.torrivan.w.doctor.libs.snakeyaml.Yaml;
import dev.torrivan.w.doctor.libs.snakeyaml.constructor.SafeConstructor;
import dev.torrivan.w.doctor.model.ConfigFinding;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static audit of the Paper server's own configuration files versus the target
 * Minecraft version. Surfaces 26.4 config-consolidation risks (bukkit.yml + spigot.yml +
 * config/paper-*.yml), Java-25 host mismatches, proxy misconfigurations, whitelist/offline-mode
 * hazards, and common settings that break world upgrades.
 */
public final class ConfigAuditor {

    /**
     * Used with find(), so only the first two dot-separated digit groups count: "26.4.1" yields 26
     * and 4, "1.21.4" yields 1 and 21, and anything after them is ignored.
     */
    private static final Pattern MAJOR = Pattern.compile("(\\d+)\\.(\\d+)");

    private ConfigAuditor() {
    }

    /**
     * Run the audit against {@code serverDir} (the server root directory).
     * Returns an empty list when nothing actionable was found (missing files → quietly skipped).
     *
     * @param targetVersion Minecraft target version (may be null/blank for generic checks only)
     * @param javaMajor     detected host Java major (0 if unknown)
     */
    public static List<ConfigFinding> audit(Path serverDir, String targetVersion, int javaMajor) {
        // Findings are appended in check order; the Java check runs before the directory test, so
        // it is reported even when serverDir is null or not a directory.
        List<ConfigFinding> out = new ArrayList<>();

        // Java host gate for Minecraft 26+.
        if (javaMajor > 0 && isTarget26OrNewer(targetVersion) && javaMajor < 25) {
            // All three conditions must hold: a javaMajor of 0 (unknown) skips the check, target
            // "26.1" on Java 21 gives a BLOCKER, and Java 25 or a target of "1.21" gives nothing.
            out.add(new ConfigFinding(ConfigFinding.Severity.BLOCKER, "JAVA_25_REQUIRED", "host", "java.version", "Paper " + targetVersion + " requires Java 25; this server runs Java " + javaMajor + ".", "Switch your startup runtime / Pterodactyl Docker image to Java 25 (Temurin 25) before upgrading."));
        }

        // Without a usable directory only the host finding, if any, can be returned.
        if (serverDir == null || !Files.isDirectory(serverDir)) {
            return out;
        }

        // props is null when the file is absent or unreadable, so checks E and F test it for null;
        // the YAML maps are empty instead, so lookups on them simply find nothing.
        Properties props = readProperties(serverDir.resolve("server.properties"));
        Map<String, Object> bukkit = readYamlMap(serverDir.resolve("bukkit.yml"));
        Map<String, Object> spigot = readYamlMap(serverDir.resolve("spigot.yml"));
        Map<String, Object> paperGlobal = readYamlMap(serverDir.resolve("config/paper-global.yml"));
        Map<String, Object> paperWorld = readYamlMap(serverDir.resolve("config/paper-world-defaults.yml"));

        // A: legacy root paper.yml vs modern config/ split.
        Path legacyPaper = serverDir.resolve("paper.yml");
        // Only the file's presence is checked; its contents are never read.
        if (Files.isRegularFile(legacyPaper)) {
            out.add(new ConfigFinding(ConfigFinding.Severity.WARN, "LEGACY_PAPER_YML", "paper.yml", "*", "Legacy root paper.yml exists alongside Paper's config/ directory and is ignored or blocks clean config merge.", "Confirm your settings live in config/paper-global.yml and config/paper-world-defaults.yml, then archive and remove paper.yml."));
        }

        // B: Paper 26.4 config consolidation overlap (bukkit.yml+spigot.yml keys also in paper-*.yml).
        boolean target264 = isAtLeast(targetVersion, 26, 4);
        // The merge-related findings are WARN when the target is at least 26.4 and INFO otherwise;
        // a null, blank or digit-less target counts as below 26.4.
        ConfigFinding.Severity mergeSev = target264 ? ConfigFinding.Severity.WARN : ConfigFinding.Severity.INFO;
        // Both files must be non-empty, so a missing or unparseable paper-world-defaults.yml
        // suppresses the whole overlap check.
        if (!spigot.isEmpty() && !paperWorld.isEmpty()) {
            Map<String, Object> spigotDefault = mapAt(spigot, "world-settings", "default");
            List<String> overlapping = new ArrayList<>();
            // merge-radius counts only when the Paper world file also has a non-null
            // entities.behavior value.
            if (spigotDefault.containsKey("merge-radius") && pathExists(paperWorld, "entities", "behavior")) {
                overlapping.add("world-settings.default.merge-radius");
            }
            // A view-distance of null or "default" (any case) is not counted; a value such as 10
            // is.
            if (spigotDefault.containsKey("view-distance") && !isDefault(spigotDefault.get("view-distance"))) {
                overlapping.add("world-settings.default.view-distance");
            }
            if (spigotDefault.containsKey("simulation-distance") && !isDefault(spigotDefault.get("simulation-distance"))) {
                overlapping.add("world-settings.default.simulation-distance");
            }
            // Presence alone counts here, whatever the value.
            if (spigotDefault.containsKey("entity-activation-range")) {
                // Spigot-only key; still worth a backup note when spigot was customized.
                overlapping.add("world-settings.default.entity-activation-range");
            }
            if (!overlapping.isEmpty()) {
                // The joined key list serves both as the finding's key field and inside its
                // message.
                out.add(new ConfigFinding(mergeSev, "PAPER_26_4_CONFIG_MERGE_OVERLAP", "spigot.yml", String.join(", ", overlapping), "spigot.yml sets world keys (" + String.join(", ", overlapping) + ") affected by Paper's 26.4 config consolidation (bukkit.yml + spigot.yml + paper-*.yml).", "Back up bukkit.yml, spigot.yml and config/ before upgrading to 26.4, and verify world overrides in the merged config."));
            }
        }

        // C: save-structure-info (Spigot) — version-upgrade data loss.
        Object saveStructure = valueAt(spigot, "world-settings", "default", "save-structure-info");
        // Only a value loaded as Boolean false triggers this; a missing key or a non-Boolean value
        // does not.
        if (Boolean.FALSE.equals(saveStructure)) {
            out.add(new ConfigFinding(ConfigFinding.Severity.BLOCKER, "SPIGOT_SAVE_STRUCTURE_INFO_FALSE", "spigot.yml", "world-settings.default.save-structure-info", "save-structure-info is false; Minecraft world upgrades cannot reliably migrate witch huts / fortresses / monuments.", "Set save-structure-info: true in spigot.yml before upgrading Minecraft versions."));
        }

        // D: BungeeCord + Velocity both enabled.
        boolean bungee = Boolean.TRUE.equals(valueAt(spigot, "settings", "bungeecord"));
        // Both flags require a real Boolean true and are reused by the offline-mode check below.
        boolean velocity = Boolean.TRUE.equals(valueAt(paperGlobal, "proxies", "velocity", "enabled"));
        if (bungee && velocity) {
            out.add(new ConfigFinding(ConfigFinding.Severity.BLOCKER, "PROXY_CONFLICT_BUNGEE_VELOCITY", "spigot.yml + config/paper-global.yml", "settings.bungeecord / proxies.velocity.enabled", "Both Spigot bungeecord and Paper Velocity modern forwarding are enabled at once; players may fail auth or lose UUIDs.", "Disable settings.bungeecord in spigot.yml when using Velocity forwarding."));
        }

        // E: offline mode with no proxy.
        if (props != null && "false".equalsIgnoreCase(props.getProperty("online-mode", "true").trim()) && !bungee && !velocity) {
            // online-mode defaults to "true" when absent, so a missing key never warns; the value
            // is trimmed and compared ignoring case.
            out.add(new ConfigFinding(ConfigFinding.Severity.WARN, "OFFLINE_MODE_NO_PROXY", "server.properties", "online-mode", "online-mode=false with neither Velocity nor BungeeCord enabled in server config.", "If behind a proxy, enable proxies.velocity.enabled in config/paper-global.yml; otherwise set online-mode=true."));
        }

        // F: whitelist toggled without enforce-whitelist.
        if (props != null && "true".equalsIgnoreCase(props.getProperty("white-list", "false").trim()) && "false".equalsIgnoreCase(props.getProperty("enforce-whitelist", "false").trim())) {
            // enforce-whitelist defaults to "false", so white-list=true with enforce-whitelist
            // absent still triggers.
            out.add(new ConfigFinding(ConfigFinding.Severity.WARN, "WHITELIST_NOT_ENFORCED", "server.properties", "enforce-whitelist", "white-list=true but enforce-whitelist=false; players online during reload or upgrade won't be kicked when unlisted.", "Set enforce-whitelist=true in server.properties if this server is private/whitelisted."));
        }

        // G: 26.4 — bukkit.yml allow-end / query-plugins drift (merge migration).
        if (bukkit.containsKey("settings")) {
            // If settings is not a map this is an empty map, and the containsKey checks below just
            // fail.
            Map<String, Object> bSettings = mapAt(bukkit, "settings");
            if (bSettings.containsKey("allow-end") && Boolean.FALSE.equals(bSettings.get("allow-end"))) {
                out.add(new ConfigFinding(mergeSev, "BUKKIT_ALLOW_END_OVERRIDE", "bukkit.yml", "settings.allow-end", "bukkit.yml disables The End (settings.allow-end: false); verify this setting carries across Paper's 26.4 config merge.", "Double-check End dimension access after upgrading (or enforce it explicitly in WRules)."));
            }
            // Unlike allow-end, which is reported at any target with mergeSev, query-plugins is
            // reported only when the target is at least 26.4.
            if (bSettings.containsKey("query-plugins") && Boolean.TRUE.equals(bSettings.get("query-plugins")) && target264) {
                out.add(new ConfigFinding(ConfigFinding.Severity.INFO, "BUKKIT_QUERY_PLUGINS", "bukkit.yml", "settings.query-plugins", "bukkit.yml settings.* keys are part of Paper 26.4's unified config migration.", "Keep a backup of bukkit.yml before running Paper 26.4 for the first time."));
            }
        }

        return out;
    }

    static boolean isTarget26OrNewer(String targetVersion) {
        // A minimum of 26.0 accepts any 26.x or higher major: "27.0" is true, "1.21.4" is false.
        return isAtLeast(targetVersion, 26, 0);
    }

    /** True when {@code version} is {@code >= major.minor} (e.g. 26.4.x >= 26.3). */
    static boolean isAtLeast(String version, int minMajor, int minMinor) {
        // A null or blank version never passes a gate.
        if (version == null || version.isBlank()) {
            return false;
        }
        Matcher m = MAJOR.matcher(version);
        // A string with no digit.digit pair, such as "latest", fails every gate.
        if (!m.find()) {
            return false;
        }
        int major = Integer.parseInt(m.group(1));
        int minor = Integer.parseInt(m.group(2));
        // Example: "26.4.2" against 26.3 has equal majors and 4 >= 3, so true; "25.9" against 26.0
        // has a lower major, so false.
        return major > minMajor || (major == minMajor && minor >= minMinor);
    }

    private static boolean isDefault(Object val) {
        // String.valueOf lets numbers and Booleans be compared as text, so 10 becomes "10" and is
        // not a default.
        return val == null || "default".equalsIgnoreCase(String.valueOf(val).trim());
    }

    private static Properties readProperties(Path file) {
        if (!Files.isRegularFile(file)) {
            // Null rather than an empty Properties lets callers tell an absent file from one
            // without the keys.
            return null;
        }
        Properties p = new Properties();
        // Properties.load on a stream reads the file as ISO 8859-1.
        try (InputStream in = Files.newInputStream(file)) {
            p.load(in);
            return p;
        } catch (IOException e) {
            return null;
        }
    }

    private static Map<String, Object> readYamlMap(Path file) {
        if (!Files.isRegularFile(file)) {
            return Map.of();
        }
        try {
            String raw = Files.readString(file, StandardCharsets.UTF_8);
            // SafeConstructor limits the result to plain maps, lists and scalars.
            Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(raw);
            // A top-level list, scalar or empty document (which loads as null) yields an empty
            // map; keys are assumed to be strings.
            return loaded instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
        } catch (IOException | RuntimeException e) {
            return Map.of();
        }
    }

    /**
     * With no keys this returns root itself; a missing step, a non-map step or a non-map final
     * value all give an empty map.
     */
    private static Map<String, Object> mapAt(Map<String, Object> root, String... keys) {
        Object cur = root;
        for (String k : keys) {
            if (!(cur instanceof Map<?, ?> m)) {
                return Map.of();
            }
            cur = m.get(k);
        }
        return cur instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
    }

    /**
     * Returns null both when the path breaks and when the last key holds an explicit YAML null,
     * which callers cannot tell apart.
     */
    private static Object valueAt(Map<String, Object> root, String... keys) {
        Object cur = root;
        for (String k : keys) {
            if (!(cur instanceof Map<?, ?> m)) {
                return null;
            }
            cur = m.get(k);
        }
        return cur;
    }

    private static boolean pathExists(Map<String, Object> root, String... keys) {
        // A key present with a null value therefore counts as absent.
        return valueAt(root, keys) != null;
    }
}
