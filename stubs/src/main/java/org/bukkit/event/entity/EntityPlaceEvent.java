// Stand-in for Bukkit's org.bukkit.event.entity.EntityPlaceEvent: only the members W calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityPlaceEvent extends Event implements Cancellable {
    private final Entity entity;
    private final Player player;
    private boolean cancelled;

    /**
     * Bukkit's constructor also takes the block and face.
     */
    public EntityPlaceEvent(Entity entity, Player player) {
        this.entity = entity;
        this.player = player;
    }

    public Entity getEntity() { return entity; }
    public Player getPlayer() { return player; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
