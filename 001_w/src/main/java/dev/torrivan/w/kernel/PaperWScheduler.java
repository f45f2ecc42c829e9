package dev.torrivan.w.kernel;

import dev.torrivan.w.api.WScheduler;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * {@link WScheduler} on the server's own schedulers, so the same code runs on Paper and Folia:
 * the global region for server-wide work, a location's region, an entity's own scheduler, and the
 * async pool for blocking work.
 */
public final class PaperWScheduler implements WScheduler {

    private final JavaPlugin plugin;

    public PaperWScheduler(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void runGlobal(Runnable task) {
        plugin.getServer().getGlobalRegionScheduler().execute(plugin, task);
    }

    @Override
    public void runGlobalLater(Runnable task, long ticks) {
        // The server takes no delay below one tick.
        plugin.getServer().getGlobalRegionScheduler().runDelayed(plugin, t -> task.run(), Math.max(1, ticks));
    }

    @Override
    public void runAt(Location at, Runnable task) {
        plugin.getServer().getRegionScheduler().execute(plugin, at, task);
    }

    /** False when the entity is gone; the task then never runs. */
    @Override
    public boolean runFor(Entity target, Runnable task) {
        return target.getScheduler().execute(plugin, task, null, 1);
    }

    @Override
    public void runAsync(Runnable task) {
        plugin.getServer().getAsyncScheduler().runNow(plugin, t -> task.run());
    }

    @Override
    public <T> CompletableFuture<T> supplyAsync(Supplier<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        runAsync(() -> {
            try {
                future.complete(task.get());
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }
}
