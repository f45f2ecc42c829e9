// Stand-in for Paper's io.papermc.paper.command.brigadier.CommandSourceStack: only the members W calls.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

/** Who runs a command. */
public interface CommandSourceStack {
    CommandSender getSender();
}
