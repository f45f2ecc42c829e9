// Stand-in for Bukkit's org.bukkit.command.RemoteConsoleCommandSender: only the members W calls.
package org.bukkit.command;

public interface RemoteConsoleCommandSender extends CommandSender {
}
