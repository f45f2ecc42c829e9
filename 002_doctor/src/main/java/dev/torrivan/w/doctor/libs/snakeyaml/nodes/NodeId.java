/*
 * Four constants naming node kinds: scalar, sequence, mapping and anchor.
 */
package dev.torrivan.w.doctor.libs.snakeyaml.nodes;

public enum NodeId {
  scalar,
  sequence,
  mapping,
  anchor
}
