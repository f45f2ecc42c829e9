/*
 * Tests DebugGuard on its own, with a proxy Bukkit server and a logger that keeps every record in
 * a list. The guard reads its mode through a supplier over the mode field, so a test can change
 * the mode after building the guard and see the change at the next check. The server is swapped
 * before each test and restored after it.
 */
package dev.torrivan.w.kernel;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DebugGuardTest {

    /**
     * Starts at FAIL; tests change it before or after building a guard.
     */
    private final AtomicReference<DebugGuard.Mode> mode = new AtomicReference<>(DebugGuard.Mode.FAIL);
    private final List<LogRecord> logged = new ArrayList<>();
    private Server before;

    @BeforeEach
    void server() {
        // Saved so restore can put the previous server back after the test.
        before = Bukkit.getServer();
        // Only isPrimaryThread is asked for: every call is on the tick thread.
        Bukkit.setServer((Server) Proxy.newProxyInstance(Server.class.getClassLoader(), new Class<?>[]{Server.class},
                (proxy, method, args) -> true));
    }

    @AfterEach
    void restore() {
        Bukkit.setServer(before);
    }

    /**
     * Each guard gets a fresh anonymous logger that doesn't pass records to parent handlers, so
     * logged holds only what this guard logs.
     */
    private DebugGuard guard() {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { logged.add(record); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        // The method reference makes the guard read the mode at each check, not once at
        // construction.
        return new DebugGuard(mode::get, logger);
    }

    @Test
    void inertUntilArmedThenFollowsTheLiveMode() {
        DebugGuard guard = guard();
        // Before arm the check does not throw, even in FAIL mode on the tick thread.
        assertDoesNotThrow(() -> guard.assertOffTickThread("reading a file"));
        guard.arm();
        assertThrows(IllegalStateException.class, () -> guard.assertOffTickThread("reading a file"));
        // OFF takes effect on the armed guard at once, and neither FAIL nor OFF logged anything.
        mode.set(DebugGuard.Mode.OFF);
        assertDoesNotThrow(() -> guard.assertOffTickThread("reading a file"));
        assertEquals(0, logged.size());
    }

    @Test
    void warnLogsEachProblemOnceWithItsStack() {
        mode.set(DebugGuard.Mode.WARN);
        DebugGuard guard = guard();
        guard.arm();
        guard.assertOffTickThread("reading a file");
        guard.assertOffTickThread("reading a file");
        guard.assertOffTickThread("writing a file");
        // Two identical reading checks log once and the writing check once more, giving 2; each
        // record carries an IllegalStateException as its thrown, which holds the stack.
        assertEquals(2, logged.size());
        assertEquals(IllegalStateException.class, logged.get(0).getThrown().getClass());
    }
}
