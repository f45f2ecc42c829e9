package dev.torrivan.w.doctor.libs.snakeyaml.inspector;

import dev.torrivan.w.doctor.libs.snakeyaml.nodes.Tag;

/**
 * Implementations are responsible to why a global tag can be used. It depends
 * on the application to decide *when* a global tag can be used.
 */
public interface TagInspector {

  /**
   * Answers per tag; the implementation alone holds the rule for which global tags pass.
   */
  boolean isGlobalTagAllowed(Tag tag);
}
