/*
 * Packs a scan summary, three runtime strings and the tail of the server log into one zip of five
 * UTF-8 text entries. write first collects player names from usercache.json and the local host
 * name so both can be handed to RedactionService with the log tail. It then builds the environment
 * and per-plugin maps, and only after every input is ready opens the zip and writes the entries in
 * a fixed order through addText. A missing or unreadable cache or log yields an empty set or a
 * placeholder text instead of an exception.
 */
package dev.torrivan.w.doctor.support;

import dev.torrivan.w.doctor.libs.gson.Gson;
import dev.torrivan.w.doctor.libs.gson.GsonBuilder;
import dev.torrivan.w.doctor.libs.gson.JsonArray;
import dev.torrivan.w.doctor.libs.gson.JsonElement;
import dev.torrivan.w.doctor.libs.gson.JsonObject;
import dev.torrivan.w.doctor.libs.gson.JsonParser;
import dev.torrivan.w.doctor.model.JarReport;
import dev.torrivan.w.doctor.model.ScanSummary;
import dev.torrivan.w.doctor.scan.Reports;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds a support zip containing:
 *
 * • {@code latest-redacted.log} — only the last 500 lines, redacted.
 * • {@code plugins.json}        — names, versions, files, SHA-256, verdicts.
 * • {@code environment.json}    — server version, Java version, OS family.
 * • {@code report.md}           — human-readable report.
 * • {@code report.json}         — machine-readable report.
 * Does not include raw config files or the world directory.
 */
public final class SupportBundle {

    /**
     * Caps how many trailing log lines are kept before redaction.
     */
    private static final int MAX_LOG_LINES = 500;
    /**
     * HTML escaping is off so characters such as < and > appear literally in the JSON files.
     */
    private static final Gson PRETTY = new GsonBuilder()
            .setPrettyPrinting().disableHtmlEscaping().create();

    private SupportBundle() {}

    public static Path write(
            Path serverDir,
            Path outputZip,
            ScanSummary summary,
            String serverVersion,
            String javaVersion,
            String osFamily) throws IOException {

        // toAbsolutePath gives a bare relative file name a parent directory, which must exist
        // before newOutputStream can create the zip.
        Files.createDirectories(outputZip.toAbsolutePath().getParent());
        RedactionService redactor = new RedactionService();
        // Empty when the cache is absent or unparsable, in which case no player names are passed
        // for redaction.
        Set<String> players = readUserCachePlayers(serverDir.resolve("usercache.json"));
        // May be null when the lookup fails; it is passed to redact unchanged.
        String localHost = detectHostname();

        // environment.json
        Map<String, Object> env = new LinkedHashMap<>();
        // Instant.toString gives an ISO-8601 UTC timestamp such as 2020-01-01T00:00:00Z.
        env.put("generatedAt", Instant.now().toString());
        env.put("serverVersion", serverVersion);
        env.put("javaVersion", javaVersion);
        env.put("osFamily", osFamily);
        env.put("pluginCount", summary.plugins().size());

        // plugins.json
        List<Map<String, String>> pluginList = new ArrayList<>();
        // LinkedHashMap keeps the key order, so every JSON row lists name, version, file, sha256,
        // verdict in that order, with rows in Reports.sorted order.
        for (JarReport r : Reports.sorted(summary.plugins())) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("name", r.displayName());
            row.put("version", r.displayVersion());
            row.put("file", r.file());
            row.put("sha256", r.sha256());
            // Reports that are blocked only are labelled "blocked" rather than with their compat
            // value.
            row.put("verdict", r.isBlockedOnly() ? "blocked" : r.compat().toString());
            pluginList.add(row);
        }

        // latest-redacted.log (only last 500 lines)
        String redactedLog = readAndRedactLog(
            serverDir.resolve("logs/latest.log"), redactor, players, localHost);

        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(outputZip))) {
            addText(zip, "environment.json",   PRETTY.toJson(env) + "\n");
            addText(zip, "plugins.json",        PRETTY.toJson(pluginList) + "\n");
            addText(zip, "report.md",           Reports.markdown(summary));
            addText(zip, "report.json",         Reports.json(summary));
            addText(zip, "latest-redacted.log", redactedLog);
        }
        return outputZip;
    }

    /**
     * Returns names in file order with duplicates collapsed; array elements that are not objects
     * with a primitive "name" are skipped, and any read or parse failure returns whatever was
     * gathered so far.
     */
    static Set<String> readUserCachePlayers(Path userCache) {
        Set<String> names = new LinkedHashSet<>();
        if (userCache == null || !Files.isRegularFile(userCache)) return names;
        try {
            JsonElement parsed = JsonParser.parseString(
                Files.readString(userCache, StandardCharsets.UTF_8));
            if (parsed.isJsonArray()) {
                JsonArray arr = parsed.getAsJsonArray();
                for (JsonElement el : arr) {
                    if (el.isJsonObject()) {
                        JsonObject obj = el.getAsJsonObject();
                        if (obj.has("name") && obj.get("name").isJsonPrimitive()) {
                            names.add(obj.get("name").getAsString());
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {}
        return names;
    }

    private static String readAndRedactLog(Path logFile, RedactionService redactor,
            Set<String> players, String localHost) {
        // A placeholder keeps the bundle writable when the log is absent.
        if (logFile == null || !Files.isRegularFile(logFile)) {
            return "(logs/latest.log not found)\n";
        }
        try {
            List<String> lines = Files.readAllLines(logFile, StandardCharsets.UTF_8);
            int start = Math.max(0, lines.size() - MAX_LOG_LINES);
            // Lines are rejoined with \n, so original line endings become \n, and one trailing
            // newline is added after redaction.
            String joined = String.join("\n", lines.subList(start, lines.size()));
            return redactor.redact(joined, players, localHost) + "\n";
        } catch (IOException e) {
            return "(could not read logs/latest.log: " + e.getMessage() + ")\n";
        }
    }

    private static String detectHostname() {
        // Any failure, checked or unchecked, maps to null.
        try { return InetAddress.getLocalHost().getHostName(); }
        catch (Exception e) { return null; }
    }

    private static void addText(ZipOutputStream zip, String name, String content) throws IOException {
        // Each entry must be closed before the next putNextEntry; names are flat, so the zip has
        // no directories.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
