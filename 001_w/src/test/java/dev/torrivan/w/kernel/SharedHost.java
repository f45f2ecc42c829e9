package dev.torrivan.w.kernel;

import dev.torrivan.w.standin.Host;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * A test class whose tests share one server: its @BeforeAll starts {@link #host} in {@link #dir},
 * as with {@link HostLines#bundle}, and the host is closed after its tests. Test classes run one
 * at a time, so each has these fields to itself in turn.
 */
public abstract class SharedHost {

    @TempDir
    protected static Path dir;
    protected static Host host;

    @AfterAll
    static void closeHost() {
        if (host != null) {
            host.close();
            host = null;
        }
    }
}
