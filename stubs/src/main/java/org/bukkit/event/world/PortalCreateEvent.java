// Stand-in for Bukkit's org.bukkit.event.world.PortalCreateEvent: only the members W calls.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** entity is null when no entity made the portal. */
public class PortalCreateEvent extends Event implements Cancellable {
    private final List<BlockState> blocks;
    private final Entity entity;
    private final CreateReason reason;
    private boolean cancelled;

    public PortalCreateEvent(List<BlockState> blocks, Entity entity, CreateReason reason) {
        this.blocks = blocks;
        this.entity = entity;
        this.reason = reason;
    }

    public List<BlockState> getBlocks() { return blocks; }
    public Entity getEntity() { return entity; }
    public CreateReason getReason() { return reason; }

    public enum CreateReason {
        FIRE, END_PLATFORM
    }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
