// Stand-in for Bukkit's org.bukkit.event.player.PlayerBucketEntityEvent: only the members W calls.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class PlayerBucketEntityEvent extends Event implements Cancellable {
    private final Player player;
    private final Entity entity;
    private boolean cancelled;

    public PlayerBucketEntityEvent(Player player, Entity entity) {
        this.player = player;
        this.entity = entity;
    }

    public Player getPlayer() { return player; }
    public Entity getEntity() { return entity; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
