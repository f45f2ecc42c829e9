/*
 * Schedules tasks globally, after a delay in ticks, at a location, for an entity or
 * asynchronously. supplyAsync returns the task's result as a future.
 */
package dev.torrivan.w.api;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public interface WScheduler {

    void runGlobal(Runnable task);

    void runGlobalLater(Runnable task, long ticks);

    void runAt(Location at, Runnable task);

    boolean runFor(Entity target, Runnable task);

    void runAsync(Runnable task);

    <T> CompletableFuture<T> supplyAsync(Supplier<T> task);

}
