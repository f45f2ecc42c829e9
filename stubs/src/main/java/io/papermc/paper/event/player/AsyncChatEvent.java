// Stand-in for Paper's io.papermc.paper.event.player.AsyncChatEvent: only the members W calls.
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;

import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A chat line; the server sends renderer's output to each of the viewers left after the event. */
public class AsyncChatEvent extends Event implements Cancellable {
    private final Player player;
    private final Set<Audience> viewers;
    private ChatRenderer renderer;
    private final Component message;
    private boolean cancelled;

    public AsyncChatEvent(Player player, Set<Audience> viewers, ChatRenderer renderer, Component message) {
        this.player = player;
        this.viewers = viewers;
        this.renderer = renderer;
        this.message = message;
    }

    public Player getPlayer() { return player; }
    public Set<Audience> viewers() { return viewers; }
    public ChatRenderer renderer() { return renderer; }
    public void renderer(ChatRenderer renderer) { this.renderer = renderer; }
    public Component message() { return message; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
