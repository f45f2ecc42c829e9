/*
 * Package-private one-method contract in which each call yields one parser Event.
 */
package dev.torrivan.w.doctor.libs.snakeyaml.parser;

import dev.torrivan.w.doctor.libs.snakeyaml.events.Event;

interface Production {
  public Event produce();
}
