// Stand-in for Bukkit's org.bukkit.event.player.PlayerPortalEvent: only the members W calls.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class PlayerPortalEvent extends Event implements Cancellable {
    private final Player player;
    private final Location to;
    private boolean cancelled;

    public PlayerPortalEvent(Player player, Location to) {
        this.player = player;
        this.to = to;
    }

    public Player getPlayer() { return player; }
    public Location getTo() { return to; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
