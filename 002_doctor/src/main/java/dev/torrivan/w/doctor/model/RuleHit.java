package dev.torrivan.w.doctor.model;

import java.util.List;

/**
 * One rule hit found in one jar.
 */
public record RuleHit(
    String rule,
    String verdict,
    String reason,
    int count,
    List<String> evidence
) {
  /**
   * Verdicts are matched with equals, so these strings must match exactly. NA is "N/A", like
   * Compat.NA's label.
   */
  public static final String BROKEN = "BROKEN";
  public static final String CHECK = "CHECK";
  public static final String NA = "N/A";
  /** Informative only, never affects compat. */
  public static final String CAPABILITY = "CAPABILITY";
  /** A malicious-plugin alarm, reported separately from compat. */
  public static final String MALICIOUS = "MALICIOUS";
}
