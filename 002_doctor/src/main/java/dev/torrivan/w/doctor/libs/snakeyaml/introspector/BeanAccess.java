/*
 * Three fixed constants, DEFAULT, FIELD and PROPERTY, selecting a bean access mode.
 */
package dev.torrivan.w.doctor.libs.snakeyaml.introspector;

public enum BeanAccess {
  DEFAULT,
  FIELD,
  PROPERTY
}
