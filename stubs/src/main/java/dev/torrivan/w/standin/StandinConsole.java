// Part of the stand-in Paper server used by the example host and the tests.
package dev.torrivan.w.standin;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;

/** The console: named CONSOLE, an op with every permission; what it is sent is printed. */
final class StandinConsole implements ConsoleCommandSender {

    private final StandinServer server;

    StandinConsole(StandinServer server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[CONSOLE] " + server.render(message, Locale.US));
    }
}
