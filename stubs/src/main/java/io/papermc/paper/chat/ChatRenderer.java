// Stand-in for Paper's io.papermc.paper.chat.ChatRenderer: only the members W calls.
package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

@FunctionalInterface
public interface ChatRenderer {

    /** The line viewer sees when source says message. */
    Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);
}
