package dev.torrivan.w.kernel;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;

/**
 * Catches work on the wrong thread: file or database work on a tick thread, and world access from
 * a thread that does not own the region. Inert until {@link #arm()}, because enable-time work runs
 * on the main thread by design.
 */
public final class DebugGuard {

    public enum Mode {OFF, WARN, FAIL}

    private final Supplier<Mode> mode;
    private final Logger logger;
    /** The problems warn mode has logged, so each is logged once. */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();
    private volatile boolean armed;

    /** The mode is asked for on every check, so a config reload switches it live. */
    public DebugGuard(Supplier<Mode> mode, Logger logger) {
        this.mode = mode;
        this.logger = logger;
    }

    /** Starts checking; called once the server has loaded. */
    public void arm() {
        armed = true;
    }

    /** Blocking work such as file or database access must not run on a tick thread. */
    public void assertOffTickThread(String what) {
        Mode m = armed ? mode.get() : Mode.OFF;
        if (m != Mode.OFF && Bukkit.isPrimaryThread()) {
            report(m, what + " ran on a tick thread");
        }
    }

    /** The location's region must belong to the current thread. */
    public void assertOwns(Location location, String what) {
        Mode m = armed ? mode.get() : Mode.OFF;
        if (m != Mode.OFF && !Bukkit.isOwnedByCurrentRegion(location)) {
            report(m, what + " ran on a thread that does not own its region");
        }
    }

    private void report(Mode m, String problem) {
        IllegalStateException e = new IllegalStateException("Debug guard: " + problem);
        if (m == Mode.FAIL) {
            throw e;
        }
        // The stack shows the caller; the thread name is left out of the key so one problem met on
        // many threads is still logged once.
        if (warned.add(problem)) {
            logger.log(Level.WARNING, e.getMessage() + " (" + Thread.currentThread().getName() + ")", e);
        }
    }
}
