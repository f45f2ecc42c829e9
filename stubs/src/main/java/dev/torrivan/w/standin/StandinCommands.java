// Part of the stand-in Paper server used by the example host and the tests.
package dev.torrivan.w.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * The command side: the plug-ins' COMMANDS handlers build the tree when fireCommands() runs, and
 * dispatch() parses and runs a typed line on the main thread.
 */
public final class StandinCommands {

    /** A COMMANDS handler with the plug-in that registered it. */
    private record Handler(Plugin plugin, LifecycleEventHandler<? super ReloadableRegistrarEvent<Commands>> handler) {
    }

    private final StandinServer server;
    private final List<Handler> handlers = new ArrayList<>();
    private volatile CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public StandinCommands(StandinServer server) {
        this.server = server;
    }

    /** The plug-in's lifecycle manager; COMMANDS is the only event type there is. */
    public LifecycleEventManager<Plugin> lifecycle(Plugin plugin) {
        return new LifecycleEventManager<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <E> void registerEventHandler(LifecycleEventType<? super Plugin, E> eventType,
                    LifecycleEventHandler<? super E> handler) {
                handlers.add(new Handler(plugin, (LifecycleEventHandler<? super ReloadableRegistrarEvent<Commands>>) handler));
            }
        };
    }

    /** Builds a fresh tree from every COMMANDS handler; an alias is a root that redirects to its command. */
    public void fireCommands() {
        CommandDispatcher<CommandSourceStack> tree = new CommandDispatcher<>();
        Commands registrar = (node, description, aliases) -> {
            tree.getRoot().addChild(node);
            for (String alias : aliases) {
                tree.getRoot().addChild(Commands.literal(alias).requires(node.getRequirement())
                        .executes(node.getCommand()).redirect(node).build());
            }
        };
        ReloadableRegistrarEvent<Commands> event = () -> registrar;
        for (Handler handler : handlers) {
            try {
                handler.handler().run(event);
            } catch (RuntimeException e) {
                handler.plugin().getLogger().log(Level.SEVERE, "Could not register the commands of "
                        + handler.plugin().getName(), e);
            }
        }
        dispatcher = tree;
    }

    /**
     * Runs the line (without the slash) as the sender on the main thread. A line that fits no
     * command the sender may use gets the error; a command that throws gets a notice and a log line.
     */
    public boolean dispatch(CommandSender sender, String line) {
        return server.onMain(() -> {
            try {
                dispatcher.execute(line, () -> sender);
                return true;
            } catch (CommandSyntaxException e) {
                sender.sendMessage(Component.text(e.getMessage(), NamedTextColor.RED));
            } catch (RuntimeException e) {
                sender.sendMessage(Component.text("An internal error occurred while running /" + line, NamedTextColor.RED));
                server.print("[LOG SEVERE server] /" + line + " failed: " + e);
                e.printStackTrace();
            }
            return false;
        });
    }

    /** The completions the sender would be offered for the partly typed line (without the slash). */
    public List<String> suggestions(CommandSender sender, String line) {
        return server.onMain(() -> dispatcher.suggestions(line, () -> sender));
    }
}
