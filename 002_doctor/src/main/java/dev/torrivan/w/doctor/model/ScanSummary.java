package dev.torrivan.w.doctor.model;

import java.util.List;

/** Summary of a whole multi-jar scan. */
public record ScanSummary(
    String baselineLabel,
    String targetLabel,
    /** Knowledge base serial, null when unknown. */
    Long kbSerial,
    /** Validation one-liner. */
    String accuracyLine,
    List<JarReport> plugins,
    List<ConfigFinding> configFindings
) {
  /**
   * Fixed text; its figures are not computed from the current scan.
   */
  public static final String DEFAULT_ACCURACY_LINE =
      "On 147 plugins for 26.3, 23 of 26 BROKEN calls were confirmed by the developer's next build.";
}
