package dev.torrivan.w.doctor.libs.snakeyaml.parser;

import dev.torrivan.w.doctor.libs.snakeyaml.events.Event;

/**
 * This interfaces provides the required functionality to parse YAML documents.
 */
public interface Parser {
  /**
   * Check if an event is available
   *
   * @param events
   *          required event ID
   * @return true if the expected event is available
   */
  boolean checkEvent(Event.ID events);

  /**
   * Return the next event.
   *
   * @return event
   */
  Event peekEvent();

  /**
   * Return the next event and proceed further.
   *
   * @return event
   */
  Event getEvent();
}
