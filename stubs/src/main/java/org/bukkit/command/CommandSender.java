// Stand-in for Bukkit's org.bukkit.command.CommandSender: only the members W calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {

    String getName();

    boolean hasPermission(String name);

    boolean isOp();
}
