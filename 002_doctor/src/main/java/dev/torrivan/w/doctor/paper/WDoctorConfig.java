/*
 * Holds the plugin's four settings, reads them from a YAML file and writes them back as a
 * commented template. load writes a default file when none exists; otherwise it parses the YAML
 * and passes each key through a lenient converter that falls back to the default on a missing or
 * mistyped value. The setters change only the in-memory instance, so a caller must call save
 * afterwards to persist the change. save rewrites the whole file from the template, so any text a
 * user adds to it, comments included, is replaced.
 */
package dev.torrivan.w.doctor.paper;

import dev.torrivan.w.doctor.libs.snakeyaml.LoaderOptions;
import dev.torrivan.w.doctor.libs.snakeyaml.Yaml;
import dev.torrivan.w.doctor.libs.snakeyaml.constructor.SafeConstructor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/** Parsed {@code plugins/WDoctor/config.yml}. */
public final class WDoctorConfig {

    public static final String DEFAULT_KB_URL = "https://kb.wdoctor.example/wdoctor";

    private boolean kbFetch;
    private String kbUrl;
    private int firstStartDelaySeconds;
    private boolean firstStartScanDone;

    public WDoctorConfig(
            boolean kbFetch,
            String kbUrl,
            int firstStartDelaySeconds,
            boolean firstStartScanDone) {
        this.kbFetch = kbFetch;
        this.kbUrl = kbUrl;
        this.firstStartDelaySeconds = firstStartDelaySeconds;
        this.firstStartScanDone = firstStartScanDone;
    }

    /**
     * Fetch off, the default KB URL, a 60-second delay and the first-start scan not yet done; load
     * uses these same values as its per-key fallbacks.
     */
    public static WDoctorConfig defaults() {
        return new WDoctorConfig(false, DEFAULT_KB_URL, 60, false);
    }

    public boolean kbFetch() {
        return kbFetch;
    }

    public void setKbFetch(boolean kbFetch) {
        this.kbFetch = kbFetch;
    }

    public String kbUrl() {
        return kbUrl;
    }

    public int firstStartDelaySeconds() {
        return firstStartDelaySeconds;
    }

    public boolean firstStartScanDone() {
        return firstStartScanDone;
    }

    public void setFirstStartScanDone(boolean done) {
        this.firstStartScanDone = done;
    }

    public static WDoctorConfig load(Path file) throws IOException {
        // With no file yet, the defaults are written out right away so the user has a template to
        // edit.
        if (!Files.isRegularFile(file)) {
            WDoctorConfig cfg = defaults();
            cfg.save(file);
            return cfg;
        }
        String raw = Files.readString(file, StandardCharsets.UTF_8);
        // SafeConstructor limits the result to plain maps, lists and scalars, so YAML tags in the
        // file cannot build arbitrary Java objects.
        Object parsed = new Yaml(new SafeConstructor(new LoaderOptions())).load(raw);
        // An empty file parses to null, and a top-level list or scalar is not a Map; both give
        // defaults without rewriting the file.
        if (!(parsed instanceof Map<?, ?> map)) {
            return defaults();
        }
        boolean fetch = bool(map.get("kb-fetch"), false);
        String url = str(map.get("kb-url"), DEFAULT_KB_URL);
        int delay = integer(map.get("first-start-delay-seconds"), 60);
        boolean done = bool(map.get("first-start-scan-done"), false);
        // A negative delay is clamped, e.g. -5 becomes 0; the plugin later raises 0 to one second
        // when it schedules the scan.
        return new WDoctorConfig(fetch, url, Math.max(0, delay), done);
    }

    public void save(Path file) throws IOException {
        // Creates the data folder on first run; toAbsolutePath makes getParent non-null even for a
        // bare file name.
        Files.createDirectories(file.toAbsolutePath().getParent());
        // Quotes are stripped from the URL so it cannot close the quoted YAML scalar early, e.g.
        // a"b is written as "ab".
        String content =
                """
                # WDoctor configuration
                # Opt-in daily Knowledge Base fetch (false by default; sends zero server data).
                kb-fetch: %s
                # Static KB host serving latest.json.gz and latest.json.gz.sig.
                kb-url: "%s"
                # Delay after server Done before the one-time first-start scan (seconds).
                first-start-delay-seconds: %d
                # Set to true automatically after the first-start scan completes.
                first-start-scan-done: %s
                """
                        .formatted(kbFetch, kbUrl.replace("\"", ""),
                                firstStartDelaySeconds, firstStartScanDone);
        Files.writeString(file, content, StandardCharsets.UTF_8);
    }

    private static boolean bool(Object v, boolean def) {
        // A quoted value reaches here as a String; parseBoolean is true only for "true" in any
        // case, so "yes" in quotes becomes false rather than the default.
        if (v instanceof Boolean b) return b;
        if (v instanceof String s) return Boolean.parseBoolean(s.trim());
        return def;
    }

    private static String str(Object v, String def) {
        // A blank string or a non-string such as a number falls back to the default; other strings
        // are trimmed.
        return v instanceof String s && !s.isBlank() ? s.trim() : def;
    }

    private static int integer(Object v, int def) {
        // A fractional value is truncated, e.g. 90.7 gives 90; a quoted number is parsed after
        // trimming, and text such as "abc" gives the default.
        if (v instanceof Number n) return n.intValue();
        if (v instanceof String s) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }
}
