/*
 * Answers the global-tag check by refusing every tag, whatever tag is passed in.
 */
package dev.torrivan.w.doctor.libs.snakeyaml.inspector;

import dev.torrivan.w.doctor.libs.snakeyaml.nodes.Tag;

public final class UnTrustedTagInspector implements TagInspector {

  @Override
  public boolean isGlobalTagAllowed(Tag tag) {
    return false;
  }
}
