/*
 * One-method contract that returns an anchor name string for a given Node.
 */
package dev.torrivan.w.doctor.libs.snakeyaml.serializer;

import dev.torrivan.w.doctor.libs.snakeyaml.nodes.Node;

public interface AnchorGenerator {
  public String nextAnchor(Node node);
}
