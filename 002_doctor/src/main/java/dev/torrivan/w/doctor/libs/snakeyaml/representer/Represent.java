/*
 * One-method contract that turns one Java object into a YAML Node.
 */
package dev.torrivan.w.doctor.libs.snakeyaml.representer;

import dev.torrivan.w.doctor.libs.snakeyaml.nodes.Node;

public interface Represent {
  public Node representData(Object data);
}
