// Stand-in for Bukkit's org.bukkit.event.block.CauldronLevelChangeEvent: only the members W calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** entity is null when no entity changed the level. */
public class CauldronLevelChangeEvent extends Event implements Cancellable {
    private final Block block;
    private final Entity entity;
    private boolean cancelled;

    public CauldronLevelChangeEvent(Block block, Entity entity) {
        this.block = block;
        this.entity = entity;
    }

    public Block getBlock() { return block; }
    public Entity getEntity() { return entity; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
