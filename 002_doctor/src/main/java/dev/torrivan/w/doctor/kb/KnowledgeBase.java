package dev.torrivan.w.doctor.kb;

import dev.torrivan.w.doctor.libs.gson.Gson;
import dev.torrivan.w.doctor.libs.gson.GsonBuilder;
import dev.torrivan.w.doctor.model.ScanSummary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The signed, gzip-compressed knowledge payload. The whole file is one JSON object.
 * The HTTP fetch layer downloads {@code .json.gz} and the detached {@code .sig}, verifies the signature
 * against the pinned public key, and only then parses this object. Unknown/extra fields are tolerated.
 */
public record KnowledgeBase(
        int formatVersion,
        long serial,
        String generatedAt,
        String notice,
        String measuredAccuracy,
        /** "26.1" → next target, latest stable and whether it is experimental. */
        Map<String, VersionLine> versions,
        /** "26.2" → that target's API signatures. */
        Map<String, PlatformIndex> targets,
        /** sha256 → authoritative facts for a known real plugin. */
        Map<String, PluginFact> pluginFacts,
        /** sha256 → per-jar verdict overrides. */
        Map<String, List<VerdictOverride>> verdictOverrides,
        /** sha256 → known-malicious entry. */
        Map<String, MaliciousEntry> maliciousHashes) {

    /**
     * fromGzipBytes rejects any other formatVersion, so changing this makes every previously
     * signed KB unreadable.
     */
    public static final int CURRENT_FORMAT = 1;

    /** End-user notice used when the KB carries none. */
    public static final String DEFAULT_NOTICE =
            "Free to use. Redistribute only unmodified with its detached Ed25519 signature.";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Next target, latest stable and experimental flag for one version line (e.g. "26.1"). */
    public record VersionLine(String nextTarget, String latestStable, boolean experimental) {}

    /** Authoritative facts about a real, publicly-downloadable plugin build. */
    public record PluginFact(
            String project,
            String slug,
            String officialVersion,
            String latestForTarget,
            String targetVersion,
            boolean abandoned,
            String projectUrl) {}

    /** A per-jar override that wins over the heuristic verdict. */
    public record VerdictOverride(
            String rule,
            String targetVersion,
            String newVerdict,
            String reason) {}

    /** Known-malicious entry. */
    public record MaliciousEntry(String name, String sourceUrl, String summary) {}

    /**
     * Carries CURRENT_FORMAT so the result survives a toGzipBytes/fromGzipBytes round trip; all
     * maps are empty and immutable.
     */
    public static KnowledgeBase empty(long serial, String generatedAt) {
        return new KnowledgeBase(CURRENT_FORMAT, serial, generatedAt, DEFAULT_NOTICE,
                ScanSummary.DEFAULT_ACCURACY_LINE,
                Map.of(), Map.of(), Map.of(), Map.of(), Map.of());
    }

    // ---- (de)serialization ----

    public byte[] toGzipBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The writer is closed before toByteArray so the gzip trailer is flushed; reading inside
        // the try would give a truncated stream.
        try (GZIPOutputStream gz = new GZIPOutputStream(out);
             OutputStreamWriter w = new OutputStreamWriter(gz, StandardCharsets.UTF_8)) {
            GSON.toJson(this, w);
        }
        return out.toByteArray();
    }

    public static KnowledgeBase fromGzipBytes(byte[] gzipBytes) throws IOException {
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(gzipBytes));
             InputStreamReader r = new InputStreamReader(gz, StandardCharsets.UTF_8)) {
            // Gson returns null for an empty document, and that is rejected along with any format
            // other than CURRENT_FORMAT.
            KnowledgeBase kb = GSON.fromJson(r, KnowledgeBase.class);
            if (kb == null || kb.formatVersion() != CURRENT_FORMAT) {
                throw new IOException("Unsupported or invalid WDoctor KB format");
            }
            // Normalize null collections so callers never hit NPEs.
            return new KnowledgeBase(
                    kb.formatVersion(), kb.serial(), kb.generatedAt(),
                    kb.notice() == null ? DEFAULT_NOTICE : kb.notice(), kb.measuredAccuracy(),
                    kb.versions() == null ? Map.of() : kb.versions(),
                    kb.targets() == null ? Map.of() : kb.targets(),
                    kb.pluginFacts() == null ? Map.of() : kb.pluginFacts(),
                    kb.verdictOverrides() == null ? Map.of() : kb.verdictOverrides(),
                    kb.maliciousHashes() == null ? Map.of() : kb.maliciousHashes());
        }
    }

    // ---- queries ----

    /**
     * The next target for the given version, by exact version first and then by major.minor line,
     * or empty if none is known.
     */
    public Optional<String> nextTargetFor(String currentVersion) {
        // Blank nextTarget values are treated as absent, so an exact entry with a blank target
        // falls through to its line.
        if (currentVersion == null || versions.isEmpty()) return Optional.empty();
        VersionLine exact = versions.get(currentVersion);
        if (exact != null && exact.nextTarget() != null && !exact.nextTarget().isBlank()) {
            return Optional.of(exact.nextTarget());
        }
        // "26.1.3" falls back to "26.1"; a single-part version such as "26" only ever matches
        // exactly.
        String[] parts = currentVersion.split("\\.");
        if (parts.length >= 2) {
            VersionLine line = versions.get(parts[0] + "." + parts[1]);
            if (line != null && line.nextTarget() != null && !line.nextTarget().isBlank()) {
                return Optional.of(line.nextTarget());
            }
        }
        return Optional.empty();
    }

    /** The per-target data for an exact version, falling back to a prefix match (e.g. 26.2.1 → 26.2). */
    public Optional<PlatformIndex> target(String version) {
        if (version == null) return Optional.empty();
        PlatformIndex exact = targets.get(version);
        if (exact != null) return Optional.of(exact);
        // Matches in both directions: "26.2.1" finds key "26.2", and "26.2" finds key "26.2.1".
        // The "." suffix keeps "26.2" from matching "26.20". When several keys match, map
        // iteration order decides.
        return targets.entrySet().stream()
                .filter(e -> e.getKey().startsWith(version + ".") || version.startsWith(e.getKey() + "."))
                .map(Map.Entry::getValue).findFirst();
    }

    /**
     * The null guard matters because normalized maps may be Map.of, whose get(null) throws.
     */
    public Optional<PluginFact> fact(String sha256) {
        return sha256 == null ? Optional.empty() : Optional.ofNullable(pluginFacts.get(sha256));
    }

    public Optional<MaliciousEntry> malicious(String sha256) {
        return sha256 == null ? Optional.empty() : Optional.ofNullable(maliciousHashes.get(sha256));
    }

    /** Per-jar verdict overrides for {@code sha256} (empty if none). */
    public List<VerdictOverride> overrides(String sha256) {
        if (sha256 == null) return List.of();
        return verdictOverrides.getOrDefault(sha256, List.of());
    }
}
