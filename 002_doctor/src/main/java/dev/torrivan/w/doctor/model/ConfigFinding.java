package dev.torrivan.w.doctor.model;

/**
 * A compatibility risk in server config rather than in a jar, found by the config scanner.
 */
public record ConfigFinding(
    ConfigFinding.Severity severity,
    String code,
    String file,
    String key,
    String message,
    String fix
) {
  /**
   * Ordinals follow declaration order, so sorting by ordinal puts BLOCKER first.
   */
  public enum Severity {
    BLOCKER,
    /** Worth a look. */
    WARN,
    /** For information. */
    INFO
  }
}
