package dev.torrivan.w.kernel;

import dev.torrivan.w.standin.Host;
import dev.torrivan.w.standin.StandinServer;

import java.util.List;

import org.bukkit.Bukkit;

/**
 * For the job tests: runs a host line whose reply comes from async work, and waits for that reply
 * rather than for a fixed time.
 */
public final class HostLines {

    private HostLines() {
    }

    /** The lines printed since the line ran, once one of them contains {@code until} (at most 10 s). */
    public static List<String> run(Host host, String line, String until) throws InterruptedException {
        int from = ((StandinServer) Bukkit.getServer()).output().size();
        host.run(line);
        return since(from, until);
    }

    /** The lines printed from line number {@code from} on, once one of them contains {@code until} (at most 10 s). */
    public static List<String> since(int from, String until) throws InterruptedException {
        StandinServer server = (StandinServer) Bukkit.getServer();
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            List<String> all = server.output();
            List<String> out = all.subList(from, all.size());
            if (out.stream().anyMatch(l -> l.contains(until)) || System.currentTimeMillis() > end) {
                return out;
            }
            Thread.sleep(50);
        }
    }
}
