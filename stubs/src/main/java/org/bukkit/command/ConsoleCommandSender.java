// Stand-in for Bukkit's org.bukkit.command.ConsoleCommandSender: only the members W calls.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
