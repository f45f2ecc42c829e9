/*
 * One static helper lets code running elsewhere, such as Presence's global tick, act on an entity
 * by checking region ownership before running inline or handing off to runFor.
 */
package dev.torrivan.w.essentials;

import dev.torrivan.w.api.WScheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;

/**
 * Runs a task on the thread that owns an entity: right away when the current thread already owns it,
 * otherwise scheduled for that entity.
 */
final class Threads {
  private Threads() {}

  static void onThreadOf(WScheduler scheduler, Entity entity, Runnable task) {
    if (Bukkit.isOwnedByCurrentRegion(entity)) task.run();
    else scheduler.runFor(entity, task);
  }
}
