// Stand-in for Bukkit's org.bukkit.event.entity.EntityChangeBlockEvent: only the members W calls.
package org.bukkit.event.entity;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityChangeBlockEvent extends Event implements Cancellable {
    private final Entity entity;
    private final Block block;
    private final Material to;
    private boolean cancelled;

    /**
     * Bukkit's constructor takes BlockData rather than a Material, and also offers getBlockData.
     */
    public EntityChangeBlockEvent(Entity entity, Block block, Material to) {
        this.entity = entity;
        this.block = block;
        this.to = to;
    }

    public Entity getEntity() { return entity; }
    public Block getBlock() { return block; }
    public Material getTo() { return to; }

    public EntityType getEntityType() { return entity.getType(); }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
