/*
 * Turns scan results, a ScanSummary holding one JarReport per jar plus host config findings, into
 * four outputs: a Markdown report, a short console readout, pretty-printed JSON and a message
 * sized for Discord. Each output orders plugins through sorted and tallies verdicts through
 * countMap, which adds a BLOCKED count for plugins that are broken only because of a dependency.
 * Labels, reasons and other free text in the Markdown and Discord outputs go through clean, which
 * strips terminal escapes and control characters, swaps pipe and backtick, and truncates with an
 * ellipsis.
 */
package dev.torrivan.w.doctor.scan;

import dev.torrivan.w.doctor.libs.gson.GsonBuilder;
import dev.torrivan.w.doctor.model.Compat;
import dev.torrivan.w.doctor.model.ConfigFinding;
import dev.torrivan.w.doctor.model.JarReport;
import dev.torrivan.w.doctor.model.RuleHit;
import dev.torrivan.w.doctor.model.ScanSummary;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Markdown-first report builders that return plain strings. */
public final class Reports {
    /**
     * Character budget for discord: a line is appended only if the text so far, that line, its
     * newline and the reserved tail together stay within this figure.
     */
    public static final int DISCORD_LIMIT = 1_900;
    /**
     * Maximum length of each Discord bullet after clean, ellipsis included.
     */
    private static final int DISCORD_LINE = 110;
    private static final int TABLE_CELL = 80;
    /**
     * Key for the extra count of dependency-blocked plugins; countMap inserts it directly after
     * the BROKEN entry.
     */
    private static final String BLOCKED = "BLOCKED";
    /**
     * Base for the wrong-verdict link; correctionUrl appends query parameters with '&', so this
     * string must already carry a '?' query.
     */
    private static final String ISSUE_BASE =
            "https://github.com/example-org/wplugins/issues/new?template=false-positive.yml";
    /**
     * Matches a CSI terminal escape sequence: ESC and '[', then digits, ';' or '?', optional
     * intermediate bytes and one final byte. Colour codes from console-style text are removed so
     * they don't show as junk in Markdown.
     */
    private static final Pattern ANSI = Pattern.compile("\u001B\\[[0-9;?]*[ -/]*[@-~]");
    /**
     * Runs of control and format characters are collapsed into one space by clean, so embedded
     * newlines cannot break a table row or list item.
     */
    private static final Pattern UNPRINTABLE = Pattern.compile("[\\p{Cc}\\p{Cf}]+");

    private Reports() {}

    /**
     * Wraps bare reports in a summary with no target, baseline or KB serial and no config
     * findings, so the Markdown takes the local health-check heading.
     */
    public static String markdown(List<JarReport> reports) {
        return markdown(new ScanSummary(null, null, null,
                ScanSummary.DEFAULT_ACCURACY_LINE,
                reports, List.of()));
    }

    public static String markdown(ScanSummary summary) {
        // Sorted once here and reused for the alarm block, the table and the per-plugin sections,
        // so all three list plugins in the same order.
        List<JarReport> sorted = sorted(summary.plugins());
        StringBuilder out = new StringBuilder("# WDoctor Readiness Check\n\n");
        if (summary.targetLabel() != null) {
            out.append("Target: **").append(clean(summary.targetLabel(), TABLE_CELL)).append("**");
            if (summary.baselineLabel() != null) {
                out.append(" (baseline: `").append(clean(summary.baselineLabel(), 60)).append("`)");
            }
            // The KB serial is only shown when a target label exists, and it is appended without
            // clean.
            if (summary.kbSerial() != null) {
                out.append(" · KB serial `").append(summary.kbSerial()).append("`");
            }
            out.append("\n\n");
        } else {
            out.append("No newer Paper target checked (local health & dependency scan).\n\n");
        }

        // Alarms go into a caution callout above everything else, so a malicious match is seen
        // before any compatibility detail.
        List<JarReport> alarms = sorted.stream()
                .filter(r -> r.maliciousAlarm() != null)
                .toList();
        if (!alarms.isEmpty()) {
            out.append("> [!CAUTION]\n");
            for (JarReport r : alarms) {
                out.append("> **").append(clean(r.label(), TABLE_CELL))
                        .append("** matches a known malicious release (`")
                        .append(clean(r.maliciousAlarm().name(), 60))
                        .append("`). Remove it and check your server. Source: ")
                        .append(clean(r.maliciousAlarm().sourceUrl(), 160))
                        .append('\n');
            }
            out.append('\n');
        }

        // Counts come from the unsorted list; the order of plugins has no effect on the tallies.
        out.append(counts(summary.plugins())).append("\n\n");

        if (!summary.configFindings().isEmpty()) {
            out.append("## Host & Server Config Checks\n\n");
            for (ConfigFinding f : summary.configFindings()) {
                out.append("- **").append(f.severity()).append("** `").append(clean(f.code(), 50))
                        .append("` (").append(clean(f.file(), 60)).append("): ")
                        .append(clean(f.message(), 220)).append('\n');
                out.append("  - Fix: ").append(clean(f.fix(), 220)).append('\n');
            }
            out.append('\n');
        }

        List<List<String>> rows = new ArrayList<>();
        for (JarReport report : sorted) {
            // A dependency-blocked plugin is tagged "blocked" instead of its own verdict, matching
            // the wording ownerHeadline uses for it.
            String tag = report.isBlockedOnly() ? "blocked" : report.compat().toString();
            String reason = ownerHeadline(report);
            rows.add(List.of(
                    clean(report.displayName(), 40),
                    clean(report.displayVersion(), 20),
                    tag,
                    clean(reason, TABLE_CELL)));
        }
        // Every row holds exactly four cells, matching the four headers, as table requires.
        out.append(table(List.of("Plugin", "Version", "Verdict", "Summary"), rows));

        // Each plugin then gets its own section; the target label is passed down only for the
        // wrong-verdict link.
        for (JarReport report : sorted) {
            section(out, report, summary.targetLabel());
        }
        out.append("\n---\n");
        out.append("- A scan can't see protocol or data changes, so test big updates on a copy of your server.\n");
        // The accuracy line is skipped when null or blank, so an empty string in the summary
        // suppresses it.
        if (summary.accuracyLine() != null && !summary.accuracyLine().isBlank()) {
            out.append("- Measured accuracy: ").append(summary.accuracyLine()).append('\n');
        }
        return out.toString();
    }

    /**
     * Writes one plugin's detail section: identity, verdict and action, alarm, known update,
     * plugin metadata, mappings attribute, notes, errors, rule hits, capabilities and, for
     * genuinely broken plugins, a link to report a wrong verdict.
     */
    private static void section(StringBuilder out, JarReport report, String targetLabel) {
        out.append("\n## ").append(clean(report.label(), 110)).append("\n\n");
        out.append("- File: `").append(clean(report.file(), 120)).append("`\n");
        out.append("- SHA-256: ").append(report.sha256() == null ? "-" : "`" + report.sha256() + "`").append('\n');
        out.append("- Verdict: **").append(report.isBlockedOnly() ? "blocked" : report.compat())
                .append("** — ").append(clean(ownerHeadline(report), 200)).append('\n');
        out.append("- Action: ").append(ownerAction(report)).append('\n');

        if (report.maliciousAlarm() != null) {
            out.append("- **ALARM**: This file matches a known malicious release (`")
                    .append(clean(report.maliciousAlarm().name(), 80))
                    .append("`). Remove it and check your server. Source: ")
                    .append(clean(report.maliciousAlarm().sourceUrl(), 160)).append('\n');
        }

        // The known-update line needs a fact that names a release for the target; a fact without
        // latestForTarget adds nothing here.
        if (report.fact() != null && report.fact().latestForTarget() != null) {
            out.append("- Known update: **").append(clean(report.fact().latestForTarget(), 40))
                    .append("** adds ").append(clean(report.fact().targetVersion(), 20))
                    .append(" support");
            if (report.fact().projectUrl() != null) {
                out.append(" (").append(clean(report.fact().projectUrl(), 140)).append(')');
            }
            out.append('\n');
        }

        // Plugin metadata is shown only when a plugin descriptor was read; a jar without one skips
        // straight to the manifest.
        if (report.plugin() != null) {
            out.append("- main: `").append(clean(report.plugin().main(), 120))
                    .append("`, api-version: `").append(clean(report.plugin().apiVersion(), 20)).append("`\n");
            out.append("- depend: ").append(joined(report.plugin().depend()))
                    .append(", softdepend: ").append(joined(report.plugin().softdepend())).append('\n');
            if (!report.plugin().provides().isEmpty()) {
                out.append("- provides: ").append(joined(report.plugin().provides())).append('\n');
            }
            out.append("- authors: ").append(joined(report.plugin().authors()))
                    .append(", website: ").append(clean(report.plugin().website(), 120)).append('\n');
        }

        // Manifest keys are matched without regard to case, and the first match wins if several
        // keys differ only in case.
        String mappings = report.manifest().entrySet().stream()
                .filter(entry -> entry.getKey().equalsIgnoreCase(Rules.MAPPINGS_ATTRIBUTE))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse(null);
        out.append("- Mappings attribute: ").append(mappings == null ? "none" : clean(mappings, 40)).append('\n');
        report.notes().forEach(note -> out.append("- Note: ").append(clean(note, 200)).append('\n'));
        report.errors().forEach(error -> out.append("- Error: ").append(clean(error, 200)).append('\n'));

        for (RuleHit hit : report.hits()) {
            out.append("- `").append(hit.rule()).append("` ").append(hit.verdict())
                    .append(": ").append(clean(hit.reason(), 200));
            // Evidence lists may be capped below the total match count; when they are, the total
            // is printed so the reader knows more references exist. For example, count 12 with 3
            // evidence lines prints "(12 references)".
            if (hit.count() > hit.evidence().size()) {
                out.append(" (").append(hit.count()).append(" references)");
            }
            out.append('\n');
            hit.evidence().forEach(evidence ->
                    out.append("  - `").append(clean(evidence, 160)).append("`\n"));
        }
        if (!report.capabilities().isEmpty()) {
            out.append("- Capabilities observed (neutral; for deep reachability analysis use jarsnitch):\n");
            for (RuleHit cap : report.capabilities()) {
                out.append("  - ").append(clean(cap.reason(), 160)).append(" (`").append(cap.rule()).append("`)\n");
            }
        }
        // The correction link appears only for plugins that are BROKEN in their own right and have
        // at least one hit, and it names the first hit as the rule in question.
        if (report.compat() == Compat.BROKEN && !report.isBlockedOnly() && !report.hits().isEmpty()) {
            out.append("- [Report wrong verdict](")
                    .append(correctionUrl(report, report.hits().get(0), targetLabel)).append(")\n");
        }
    }

    /**
     * Builds the one-line reason shown in the table and in each section. For a blocked plugin the
     * top reason is folded into "Fine on its own, but ..."; for a broken plugin with a known
     * fixing release it appends that release, for example "uses removed API (2.4.1 adds support)".
     */
    public static String ownerHeadline(JarReport report) {
        if (report.isBlockedOnly()) {
            return "Fine on its own, but " + report.topReason() + ".";
        }
        if (report.compat() == Compat.BROKEN && report.fact() != null && report.fact().latestForTarget() != null) {
            return report.topReason() + " (" + report.fact().latestForTarget() + " adds support)";
        }
        return report.topReason();
    }

    /**
     * Picks the owner's next step: blocked plugins are sent to their dependency, and other cases
     * depend on the verdict. A broken plugin with a known release is told exactly which version to
     * install. The switch expression has no default, so each Compat constant needs a case here.
     */
    public static String ownerAction(JarReport report) {
        if (report.isBlockedOnly()) {
            return "Update the broken dependency first.";
        }
        return switch (report.compat()) {
            case LIKELY_OK -> "No action needed.";
            case CHECK -> "Test it on a copy of your server before upgrading.";
            case BROKEN -> report.fact() != null && report.fact().latestForTarget() != null
                    ? "Update to " + report.fact().latestForTarget() + " before upgrading Paper."
                    : "Update it before upgrading the server. If no update exists yet, send the developer this section.";
            case ERROR -> "Download the jar again from its official page.";
            case NA -> "None (not a Paper plugin).";
        };
    }

    /** Short console readout: target, blockers, alarms, counts, top issue and the report path — never the full plugin list. */
    public static List<String> consoleSummary(ScanSummary summary, String reportPath) {
        List<String> lines = new ArrayList<>();
        // Without a target label the readout says "local health check".
        String target = summary.targetLabel() == null ? "local health check" : summary.targetLabel();
        String base = summary.baselineLabel() == null ? "" : " (this server runs " + summary.baselineLabel() + ")";
        lines.add("Checked " + summary.plugins().size() + " plugins against " + target + base + ".");
        for (ConfigFinding f : summary.configFindings()) {
            // Only BLOCKER-level config findings get their own line; WARN findings are summed
            // further down, and other levels are left out.
            if (f.severity() == ConfigFinding.Severity.BLOCKER) {
                lines.add("BLOCKER (" + f.file() + "): " + f.message());
            }
        }
        for (JarReport r : summary.plugins()) {
            if (r.maliciousAlarm() != null) {
                lines.add("ALARM: " + r.label() + " matches known malicious release "
                        + r.maliciousAlarm().name() + " (" + r.maliciousAlarm().sourceUrl() + ")");
            }
        }
        Map<String, Integer> c = countMap(summary.plugins());
        // Blocked-only plugins carry the BROKEN verdict and are also counted under BLOCKED, so
        // subtracting gives the broken plugins that are not just waiting on a dependency. For
        // example, BROKEN 5 with 2 blocked prints "BROKEN 3 · blocked by them 2".
        int rootBroken = c.get(Compat.BROKEN.toString()) - c.get(BLOCKED);
        lines.add("BROKEN " + rootBroken + " · blocked by them " + c.get(BLOCKED)
                + " · CHECK " + c.get(Compat.CHECK.toString())
                + " · LIKELY OK " + c.get(Compat.LIKELY_OK.toString()));

        // The first root-cause broken plugin in sorted order is named as the starting point; when
        // none exist, no line is added.
        sorted(summary.plugins()).stream()
                .filter(r -> r.compat() == Compat.BROKEN && !r.isBlockedOnly())
                .findFirst()
                .ifPresent(first -> {
                    String updateHint = first.fact() != null && first.fact().latestForTarget() != null
                            ? " (" + first.fact().latestForTarget() + " adds it)" : "";
                    lines.add("Start with " + first.label() + ": " + clean(first.topReason(), 90) + updateHint + ".");
                });
        long configWarns = summary.configFindings().stream()
                .filter(f -> f.severity() == ConfigFinding.Severity.WARN).count();
        if (configWarns > 0) {
            lines.add("Config audit: " + configWarns + " Paper upgrade/config-merge warning(s) — see report or /wdoctor audit.");
        }
        // A null path means no report file was written, so the pointer line is omitted.
        if (reportPath != null) {
            lines.add("Full report: " + reportPath);
        }
        return lines;
    }

    public static String json(List<JarReport> reports) {
        return json(new ScanSummary(null, null, null,
                ScanSummary.DEFAULT_ACCURACY_LINE,
                reports, List.of()));
    }

    public static String json(ScanSummary summary) {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("baseline", summary.baselineLabel());
        root.put("target", summary.targetLabel());
        root.put("kbSerial", summary.kbSerial());
        root.put("accuracyLine", summary.accuracyLine());
        root.put("counts", countMap(summary.plugins()));
        root.put("configFindings", summary.configFindings());
        root.put("plugins", sorted(summary.plugins()));
        return new GsonBuilder()
                .setPrettyPrinting()
                .serializeNulls()
                .disableHtmlEscaping()
                .create()
                .toJson(root);
    }

    /**
     * Same bare-report wrapping as the Markdown overload, with no config findings, so only alarms
     * and plugin verdicts can appear.
     */
    public static String discord(List<JarReport> reports) {
        return discord(new ScanSummary(null, null, null,
                ScanSummary.DEFAULT_ACCURACY_LINE,
                reports, List.of()));
    }

    /** Discord-sized summary: severe issues first, capped at DISCORD_LIMIT characters. */
    public static String discord(ScanSummary summary) {
        List<JarReport> reports = summary.plugins();
        List<String> lines = new ArrayList<>();
        for (ConfigFinding f : summary.configFindings()) {
            if (f.severity() == ConfigFinding.Severity.BLOCKER) {
                // A zero-width space after each '@' keeps Discord from treating text such as
                // @everyone as a mention.
                lines.add("- BLOCKER: " + clean(f.message(), DISCORD_LINE).replace("@", "@\u200b"));
            }
        }
        for (JarReport r : sorted(reports)) {
            if (r.maliciousAlarm() != null) {
                lines.add(bullet("ALARM", r, "matches known malicious release " + r.maliciousAlarm().name()));
            }
        }
        // Severity groups are written in this fixed order, and each group walks the sorted list,
        // so within a group order follows sorted. LIKELY_OK and NA plugins are never listed.
        for (Compat compat : List.of(Compat.BROKEN, Compat.ERROR, Compat.CHECK)) {
            for (JarReport report : sorted(reports)) {
                if (report.compat() != compat) {
                    continue;
                }
                String tag = report.isBlockedOnly() ? "blocked" : compat.toString();
                lines.add(bullet(tag, report, report.topReason()));
            }
        }

        String end = "full report attached";
        StringBuilder out = new StringBuilder("**WDoctor Readiness Check:** ")
                .append(reports.size()).append(" plugins\n")
                .append(counts(reports)).append('\n');
        // Space is held back for the overflow line with up to six digits plus the closing text: 19
        // + 20 = 39 characters.
        int reserve = "...and 000000 more\n".length() + end.length();
        int shown = 0;
        for (String line : lines) {
            // The loop stops at the first line that does not fit rather than skipping it, so later
            // shorter lines are dropped too and the overflow count covers all of them. For
            // example, with 1,800 characters written, a 70-character line needs 1,800 + 70 + 1 +
            // 39 = 1,910 and ends the list.
            if (out.length() + line.length() + 1 + reserve > DISCORD_LIMIT) {
                break;
            }
            out.append(line).append('\n');
            shown++;
        }
        if (shown < lines.size()) {
            out.append("...and ").append(lines.size() - shown).append(" more\n");
        }
        return out.append(end).toString();
    }

    /**
     * Builds a prefilled issue link from the plugin's name, version, hash, first rule and target.
     * Missing hash and target become empty parameters, and each value is URL-encoded as UTF-8 form
     * data, so spaces become '+'.
     */
    private static String correctionUrl(JarReport r, RuleHit hit, String targetLabel) {
        return ISSUE_BASE
                + "&plugin=" + enc(r.displayName())
                + "&version=" + enc(r.displayVersion())
                + "&sha256=" + enc(r.sha256() == null ? "" : r.sha256())
                + "&rule=" + enc(hit.rule())
                + "&target=" + enc(targetLabel == null ? "" : targetLabel);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Builds one Discord bullet. The verdict, label and reason are joined first and cleaned as a
     * single line, so truncation trims the reason before the label.
     */
    private static String bullet(String verdict, JarReport report, String reason) {
        String line = verdict + ": " + report.label() + ": " + reason;
        return "- " + clean(line, DISCORD_LINE).replace("@", "@\u200b");
    }

    /**
     * Formats counts as "KEY n · KEY n", with the blocked number shown in parentheses after BROKEN
     * rather than as its own entry, and only when it is above zero. countMap returns a new map
     * each call, so removing the key here touches nothing shared.
     */
    public static String counts(List<JarReport> reports) {
        Map<String, Integer> counts = countMap(reports);
        int blocked = counts.remove(BLOCKED);
        return counts.entrySet().stream()
                .map(entry -> entry.getKey() + " " + entry.getValue()
                        + (entry.getKey().equals(Compat.BROKEN.toString()) && blocked > 0
                        ? " (" + blocked + " blocked by a dependency)"
                        : ""))
                .collect(Collectors.joining(" · "));
    }

    /**
     * Counts reports per Compat in enum declaration order, with zero for unseen verdicts so every
     * key is present. BLOCKED is inserted right after BROKEN and counts reports flagged
     * isBlockedOnly, which are also counted under their own verdict.
     */
    public static Map<String, Integer> countMap(List<JarReport> reports) {
        Map<Compat, Integer> byCompat = new EnumMap<>(Compat.class);
        reports.forEach(report -> byCompat.merge(report.compat(), 1, Integer::sum));
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Compat compat : Compat.values()) {
            counts.put(compat.toString(), byCompat.getOrDefault(compat, 0));
            if (compat == Compat.BROKEN) {
                counts.put(BLOCKED, (int) reports.stream()
                        .filter(JarReport::isBlockedOnly)
                        .count());
            }
        }
        return counts;
    }

    /**
     * Orders reports by Compat declaration order, then puts root-cause plugins before blocked-only
     * ones (false sorts before true), then by display name ignoring case. The result is a new
     * unmodifiable list, and the input is left as it was.
     */
    public static List<JarReport> sorted(List<JarReport> reports) {
        return reports.stream()
                .sorted(Comparator.comparing(JarReport::compat)
                        .thenComparing(JarReport::isBlockedOnly)
                        .thenComparing(JarReport::displayName, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * An empty list prints "-"; otherwise the joined text is cleaned as one string and capped at
     * 200 characters.
     */
    private static String joined(List<String> values) {
        return values.isEmpty() ? "-" : clean(String.join(", ", values), 200);
    }

    /**
     * Renders a padded Markdown table. Each column is as wide as its longest cell, with header
     * widths floored at 3. Every row must have at least as many cells as there are headers, or
     * get(i) fails.
     */
    public static String table(List<String> headers, List<List<String>> rows) {
        int[] widths = headers.stream().mapToInt(header -> Math.max(header.length(), 3)).toArray();
        for (List<String> row : rows) {
            for (int i = 0; i < widths.length; i++) {
                widths[i] = Math.max(widths[i], row.get(i).length());
            }
        }
        StringBuilder out = new StringBuilder();
        tableRow(out, headers, widths);
        List<String> rule = new ArrayList<>();
        for (int width : widths) {
            // The separator row is built as dashes the full width of each column, so it lines up
            // with the padded cells.
            rule.add("-".repeat(width));
        }
        tableRow(out, rule, widths);
        rows.forEach(row -> tableRow(out, row, widths));
        return out.toString();
    }

    private static void tableRow(StringBuilder out, List<String> cells, int[] widths) {
        out.append('|');
        for (int i = 0; i < widths.length; i++) {
            // Each cell is right-padded to its column width; a cell longer than the width computed
            // in table would make repeat fail on a negative count.
            out.append(' ').append(cells.get(i)).append(" ".repeat(widths[i] - cells.get(i).length())).append(" |");
        }
        out.append('\n');
    }

    /**
     * Sanitises text for Markdown and Discord: null becomes "-", terminal escapes are removed,
     * control-character runs become one space, and the result is trimmed. Pipes become '/' so
     * table cells don't split, and backticks become apostrophes so code spans stay closed.
     */
    public static String clean(String text, int max) {
        if (text == null) {
            return "-";
        }
        String out = UNPRINTABLE.matcher(ANSI.matcher(text).replaceAll("")).replaceAll(" ").trim()
                .replace('|', '/').replace('`', '\'');
        // Overlong text keeps max - 3 characters plus "...", so the result is exactly max long.
        // For example, with max 20, a 25-character string becomes 17 characters and the ellipsis.
        return out.length() > max ? out.substring(0, max - 3) + "..." : out;
    }
}
