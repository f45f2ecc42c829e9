/*
 * Builds the scan result for one jar from its raw rule hits and errors. The factory of() splits
 * the hits into compat hits and capability hits, ranks the compat hits through compat(), and asks
 * topReason() for the sentence behind the chosen level. topReason() uses firstReason() to find the
 * first hit with that verdict. The display helpers fall back to the file name or "-" when plugin
 * metadata is missing.
 */
package dev.torrivan.w.doctor.model;

import dev.torrivan.w.doctor.kb.KnowledgeBase;

import java.util.List;
import java.util.Map;

/**
 * Scan result of one jar. Compat follows the worst-case matrix: BROKEN beats ERROR beats N/A beats
 * CHECK beats LIKELY OK.
 *
 * @param fact knowledge base facts about the plugin, may be null
 */
public record JarReport(
    String file,
    String sha256,
    PluginMeta plugin,
    Map<String, String> manifest,
    Compat compat,
    String topReason,
    List<RuleHit> hits,
    List<RuleHit> capabilities,
    KnowledgeBase.MaliciousEntry maliciousAlarm,
    KnowledgeBase.PluginFact fact,
    List<String> notes,
    List<String> errors
) {
  public static JarReport of(String file, String sha, PluginMeta plugin,
      Map<String, String> manifest, List<RuleHit> allHits,
      KnowledgeBase.MaliciousEntry maliciousAlarm, KnowledgeBase.PluginFact fact,
      List<String> notes, List<String> errors) {
    // MALICIOUS hits are kept out of both lists, so they never reach hits or capabilities and
    // cannot change compat.
    List<RuleHit> compatHits = allHits.stream()
        .filter(h -> !RuleHit.CAPABILITY.equals(h.verdict()) && !RuleHit.MALICIOUS.equals(h.verdict()))
        .toList();
    List<RuleHit> capabilities = allHits.stream()
        .filter(h -> RuleHit.CAPABILITY.equals(h.verdict()))
        .toList();
    Compat compat = compat(compatHits, errors);
    return new JarReport(file, sha, plugin, manifest, compat,
        topReason(compat, compatHits, errors), compatHits,
        capabilities, maliciousAlarm, fact, notes, errors);
  }

  public static JarReport of(String file, String sha, PluginMeta plugin,
      Map<String, String> manifest, List<RuleHit> allHits,
      List<String> notes, List<String> errors) {
    // Convenience overload that passes no malicious alarm and no knowledge base fact.
    return of(file, sha, plugin, manifest, allHits, null, null, notes, errors);
  }

  public static JarReport error(String file, String message) {
    // There are no hits and one error, so compat() returns ERROR and topReason becomes the given
    // message.
    return of(file, null, null, Map.of(), List.of(), null, null, List.of(), List.of(message));
  }

  /**
   * The order of the checks sets precedence, so a BROKEN hit wins even when errors exist. For
   * example, hits [CHECK, N/A] with no errors yield NA, because NA is tested before CHECK.
   */
  static Compat compat(List<RuleHit> hits, List<String> errors) {
    if (firstReason(hits, RuleHit.BROKEN) != null) {
      return Compat.BROKEN;
    }
    if (!errors.isEmpty()) {
      return Compat.ERROR;
    }
    if (firstReason(hits, RuleHit.NA) != null) {
      return Compat.NA;
    }
    if (firstReason(hits, RuleHit.CHECK) != null) {
      return Compat.CHECK;
    }
    return Compat.LIKELY_OK;
  }

  private static String topReason(Compat compat, List<RuleHit> hits, List<String> errors) {
    return switch (compat) {
      case BROKEN -> firstReason(hits, RuleHit.BROKEN);
      case CHECK -> firstReason(hits, RuleHit.CHECK);
      case NA -> firstReason(hits, RuleHit.NA);
      // errors is non-empty here, because compat() returns ERROR only when errors has at least one
      // entry.
      case ERROR -> errors.get(0);
      case LIKELY_OK -> "Nothing in its code touches what changed.";
    };
  }

  /**
   * Scans in list order and returns the reason of the first hit whose verdict matches exactly, or
   * null when none matches.
   */
  private static String firstReason(List<RuleHit> hits, String verdict) {
    return hits.stream()
        .filter(hit -> hit.verdict().equals(verdict))
        .map(RuleHit::reason)
        .findFirst()
        .orElse(null);
  }

  /** Plugin name, or the file name when unknown. */
  public String displayName() {
    return plugin != null && plugin.name() != null ? plugin.name() : file;
  }

  public String displayVersion() {
    return plugin != null && plugin.version() != null ? plugin.version() : "-";
  }

  /** "Plugin 1.2.3" style label. */
  public String label() {
    return plugin != null && plugin.version() != null
        ? displayName() + " " + plugin.version() : displayName();
  }

  /** True when every BROKEN hit comes from a broken dependency. */
  public boolean isBlockedOnly() {
    // hits holds only compat hits, so capabilities play no part here. When the report is built
    // through of(), BROKEN compat means at least one BROKEN hit exists, and each of those must
    // come from the DEPEND_BROKEN rule.
    return compat == Compat.BROKEN
        && !hits.isEmpty()
        && hits.stream().filter(h -> RuleHit.BROKEN.equals(h.verdict()))
            .allMatch(h -> "DEPEND_BROKEN".equals(h.rule()));
  }
}
