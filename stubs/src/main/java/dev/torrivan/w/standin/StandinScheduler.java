// Part of the stand-in Paper server used by the example host and the tests.
package dev.torrivan.w.standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * The global, region and entity schedulers share the one main thread, which calls tick() 20 times
 * a second; the async scheduler runs on a small thread pool.
 */
public final class StandinScheduler implements AsyncScheduler, GlobalRegionScheduler, RegionScheduler {

    /** A task due at a tick on the main thread, or one on the pool (never due, with its future). */
    private final class Task implements ScheduledTask {

        final Plugin plugin;
        final Consumer<ScheduledTask> body;
        final Entity entity;
        final Runnable retired;
        final long period;
        volatile long due;
        volatile boolean cancelled;
        volatile Future<?> future;

        Task(Plugin plugin, Consumer<ScheduledTask> body, Entity entity, Runnable retired, long due, long period) {
            this.plugin = plugin;
            this.body = body;
            this.entity = entity;
            this.retired = retired;
            this.due = due;
            this.period = period;
        }

        /**
         * Unlike Paper, where cancel returns a CancelledState saying whether the task was still
         * pending, running or already finished, this stub's cancel returns nothing. It only flags
         * the task, drops it from the list and cancels any pool future without interrupting a run
         * in progress.
         */
        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
            if (future != null) future.cancel(false);
        }

        void runSafely(Runnable run) {
            try {
                run.run();
            } catch (Throwable e) {
                plugin.getLogger().log(Level.SEVERE, "Task of " + plugin.getName() + " failed", e);
            }
        }

        /** On the pool: a one-off task leaves the list once it has run. */
        void runAsync() {
            if (cancelled) return;
            if (period == 0) tasks.remove(this);
            runSafely(() -> body.accept(this));
        }
    }

    private final StandinServer server;
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ScheduledThreadPoolExecutor pool;
    private volatile long tick;

    StandinScheduler(StandinServer server) {
        this.server = server;
        AtomicInteger count = new AtomicInteger();
        pool = new ScheduledThreadPoolExecutor(4, r -> {
            Thread thread = new Thread(r, "Async task " + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        pool.setRemoveOnCancelPolicy(true);
        pool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    /** One server tick, on the main thread: runs the due tasks. */
    void tick() {
        long now = ++tick;
        for (Task task : tasks) {
            if (task.cancelled || task.due > now) continue;
            if (task.period > 0) task.due = now + task.period;
            else tasks.remove(task);
            task.runSafely(() -> task.body.accept(task));
        }
    }

    private Task onMain(Plugin plugin, Consumer<ScheduledTask> body, Entity entity, Runnable retired,
            long delay, long period) {
        Task task = new Task(plugin, body, entity, retired, tick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** The entity is gone (a player quit): its pending tasks run their retired callbacks instead. */
    void retire(Entity entity) {
        for (Task task : tasks) {
            if (task.entity != entity) continue;
            tasks.remove(task);
            if (task.retired != null && !task.cancelled) task.runSafely(task.retired);
        }
    }

    /** Runs each repeating async task once now, on the pool, as if its time had come; its schedule is kept. */
    void runAsyncTimers() {
        tasks.stream().filter(t -> t.future != null && t.period > 0).forEach(t -> pool.execute(t::runAsync));
    }

    /** Drops the plug-in's tasks when it is disabled. */
    void cancel(Plugin plugin) {
        tasks.stream().filter(t -> t.plugin == plugin).forEach(Task::cancel);
    }

    /** Stops the pool, letting what already runs finish. */
    void shutdown() throws InterruptedException {
        pool.shutdown();
        pool.awaitTermination(10, TimeUnit.SECONDS);
    }

    // --- global and region -------------------------------------------------

    @Override
    public void execute(Plugin plugin, Runnable run) {
        run(plugin, task -> run.run());
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return runDelayed(plugin, task, 1);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return onMain(plugin, task, null, null, delayTicks, 0);
    }

    @Override
    public void execute(Plugin plugin, Location location, Runnable run) {
        execute(plugin, run);
    }

    @Override
    public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
        return run(plugin, task);
    }

    // --- entity ------------------------------------------------------------

    EntityScheduler entity(Entity entity) {
        return new EntityScheduler() {
            @Override
            public boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay) {
                return runDelayed(plugin, task -> run.run(), retired, delay) != null;
            }

            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return runDelayed(plugin, task, retired, 1);
            }

            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                    long delayTicks) {
                return server.retired(entity) ? null : onMain(plugin, task, entity, retired, delayTicks, 0);
            }

            @Override
            public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                    long initialDelayTicks, long periodTicks) {
                return server.retired(entity) ? null
                        : onMain(plugin, task, entity, retired, initialDelayTicks, Math.max(1, periodTicks));
            }
        };
    }

    // --- async -------------------------------------------------------------

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return runDelayed(plugin, task, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> body, long delay, TimeUnit unit) {
        Task task = new Task(plugin, body, null, null, Long.MAX_VALUE, 0);
        tasks.add(task);
        task.future = pool.schedule(task::runAsync, delay, unit);
        return task;
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> body, long initialDelay, long period,
            TimeUnit unit) {
        Task task = new Task(plugin, body, null, null, Long.MAX_VALUE, period);
        tasks.add(task);
        task.future = pool.scheduleAtFixedRate(task::runAsync, initialDelay, period, unit);
        return task;
    }
}
