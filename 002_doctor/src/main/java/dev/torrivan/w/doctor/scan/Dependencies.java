package dev.torrivan.w.doctor.scan;

import dev.torrivan.w.doctor.model.Compat;
import dev.torrivan.w.doctor.model.JarReport;
import dev.torrivan.w.doctor.model.PluginMeta;
import dev.torrivan.w.doctor.model.RuleHit;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The dependency pass. Runs after every jar has been audited on its own, because what a jar needs
 * is another jar in the same folder.
 *
 * <p>
 * A hard-depend that nothing in the folder provides makes the jar BROKEN (or CHECK when some jars
 * could not be read). A jar whose hard-depends lead to a BROKEN jar is BROKEN too. A soft-depend on
 * a BROKEN jar only adds a note.
 */
public final class Dependencies {

    public static final String MISSING = "DEPEND_MISSING";
    public static final String BLOCKED = "DEPEND_BROKEN";

    private Dependencies() {
    }

    /**
     * Returns new reports with the dependency findings added to each jar's own hits and notes.
     */
    public static List<JarReport> apply(List<JarReport> reports) {
        int n = reports.size();

        // Every name a plugin answers to (its name and what it provides), so a depend can be matched.
        Map<String, Integer> byName = new HashMap<>();
        for (int i = 0; i < n; i++) {
            PluginMeta plugin = reports.get(i).plugin();
            if (plugin != null) {
                for (String name : names(plugin)) {
                    // When two jars answer to the same name, the first in list order wins. Names
                    // are compared trimmed and lowercased.
                    byName.putIfAbsent(key(name), i);
                }
            }
        }
        // A jar counts as unreadable when it has no plugin metadata and at least one error. Any
        // such jar may be the one providing a "missing" depend.
        long unreadable = reports.stream().filter(r -> r.plugin() == null && !r.errors().isEmpty()).count();

        // What a report hands back isn't a list we own, so add to our own copy.
        List<List<RuleHit>> hits = new ArrayList<>();
        List<List<String>> notes = new ArrayList<>();
        // root marks jars that are BROKEN on their own or through a missing hard-depend.
        // rootReason keeps the reason quoted in the blocked chains.
        boolean[] root = new boolean[n];
        String[] rootReason = new String[n];
        for (int i = 0; i < n; i++) {
            JarReport report = reports.get(i);
            // Capabilities are merged into the same list, and that combined list is what is passed
            // as hits to the rebuilt report.
            List<RuleHit> own = new ArrayList<>(report.hits());
            own.addAll(report.capabilities());
            hits.add(own);
            notes.add(new ArrayList<>(report.notes()));
            if (report.compat() == Compat.BROKEN) {
                root[i] = true;
                rootReason[i] = report.topReason();
            }

            List<String> missing = hard(report).stream()
                    .filter(dep -> !byName.containsKey(key(dep))).distinct().toList();
            if (!missing.isEmpty()) {
                String names = String.join(", ", missing);
                // If any jar was unreadable, the verdict softens to CHECK, because the missing
                // name might be inside that jar. The hit carries the count and at most the first
                // five names.
                RuleHit hit = unreadable == 0
                        ? new RuleHit(MISSING, "BROKEN", "needs " + names
                                + (missing.size() == 1 ? ", which isn't" : ", which aren't")
                                + " installed, so Paper won't enable it",
                                missing.size(), first(missing))
                        : new RuleHit(MISSING, "CHECK", "needs " + names
                                + ", which isn't installed or is one of the " + unreadable + " unreadable jars",
                                missing.size(), first(missing));
                hits.get(i).add(hit);
                // Only a BROKEN hit makes a jar a root. A CHECK hit does not spread to the jars
                // that depend on it.
                if (hit.verdict().equals("BROKEN") && !root[i]) {
                    root[i] = true;
                    rootReason[i] = hit.reason();
                }
            }
        }

        // A jar whose hard-depends reach a BROKEN jar can't load either.
        boolean[] blocked = new boolean[n];
        for (int i = 0; i < n; i++) {
            // This runs for every jar, root jars included, so a BROKEN jar that hard-depends on
            // another BROKEN jar also gets a DEPEND_BROKEN hit.
            List<Integer> chain = chainToBroken(i, reports, byName, root);
            if (chain != null) {
                blocked[i] = true;
                // The chain ends at the BROKEN jar. For a chain [B, C] the text reads "needs B,
                // which needs C, which is BROKEN".
                int cause = chain.get(chain.size() - 1);
                StringBuilder reason = new StringBuilder();
                for (int step : chain) {
                    reason.append(reason.isEmpty() ? "needs " : ", which needs ")
                            .append(reports.get(step).displayName());
                }
                hits.get(i).add(new RuleHit(BLOCKED, "BROKEN",
                        reason.append(", which is BROKEN").toString(), 1,
                        List.of(reports.get(cause).displayName() + ": " + rootReason[cause])));
            }
        }

        // A soft-depend on a BROKEN jar doesn't stop loading, so it only gets a note.
        for (int i = 0; i < n; i++) {
            PluginMeta plugin = reports.get(i).plugin();
            if (plugin == null) {
                continue;
            }
            for (String dep : plugin.softdepend().stream().distinct().toList()) {
                Integer j = byName.get(key(dep));
                // A soft-depend on itself is skipped. Blocked jars count as BROKEN here too.
                if (j != null && j != i && (root[j] || blocked[j])) {
                    notes.get(i).add("soft-depends on " + reports.get(j).displayName()
                            + ", which is BROKEN: features that use it may fail");
                }
            }
        }

        List<JarReport> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            JarReport r = reports.get(i);
            out.add(JarReport.of(r.file(), r.sha256(), r.plugin(), r.manifest(), hits.get(i),
                    r.maliciousAlarm(), r.fact(), notes.get(i), r.errors()));
        }
        return out;
    }

    /**
     * Whether the jar is held back only by another jar.
     */
    public static boolean onlyBlocked(JarReport report) {
        return report.isBlockedOnly();
    }

    /**
     * Breadth-first walk along hard-depends from one jar to the nearest BROKEN jar. Returns the path
     * (without the starting jar, ending at the BROKEN one), or null when no BROKEN jar is reachable.
     */
    private static List<Integer> chainToBroken(int from,
                                               List<JarReport> reports,
                                               Map<String, Integer> byName,
                                               boolean[] root) {
        // parent doubles as the visited set. Mapping the start to itself ends the walk back, and
        // it also means a self-depend is never followed.
        Map<Integer, Integer> parent = new HashMap<>();
        Deque<Integer> queue = new ArrayDeque<>();
        parent.put(from, from);
        queue.add(from);
        while (!queue.isEmpty()) {
            int current = queue.poll();
            for (String dep : hard(reports.get(current))) {
                Integer next = byName.get(key(dep));
                // Unknown names and already seen jars are skipped, so dependency cycles terminate.
                if (next == null || parent.containsKey(next)) {
                    continue;
                }
                parent.put(next, current);
                // Roots are checked when first discovered, so the first hit is a fewest-hop chain.
                if (root[next]) {
                    List<Integer> chain = new ArrayList<>();
                    // Walks the parent links back to the start, prepending each step so the chain
                    // reads from the start outward.
                    for (int step = next; step != from; step = parent.get(step)) {
                        chain.add(0, step);
                    }
                    return chain;
                }
                queue.add(next);
            }
        }
        return null;
    }

    private static List<String> hard(JarReport report) {
        return report.plugin() == null ? List.of() : report.plugin().depend();
    }

    private static List<String> names(PluginMeta plugin) {
        List<String> names = new ArrayList<>(plugin.provides());
        if (plugin.name() != null) {
            names.add(0, plugin.name());
        }
        return names;
    }

    private static String key(String name) {
        // Locale.ROOT keeps the lowercasing independent of the host locale, for example the
        // Turkish dotless i.
        return name.trim().toLowerCase(Locale.ROOT);
    }

    private static List<String> first(List<String> values) {
        // Returns a view of at most the first five entries.
        return values.subList(0, Math.min(5, values.size()));
    }
}
