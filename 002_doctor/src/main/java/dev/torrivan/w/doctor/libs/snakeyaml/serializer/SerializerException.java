/*
 * YAMLException subtype that carries only a message, with a fixed serialVersionUID for
 * serialization.
 */
package dev.torrivan.w.doctor.libs.snakeyaml.serializer;

import dev.torrivan.w.doctor.libs.snakeyaml.error.YAMLException;

public class SerializerException extends YAMLException {
  private static final long serialVersionUID = 2632638197498912433L;

  public SerializerException(String message) {
    super(message);
  }

}
