// Stand-in for Bukkit's org.bukkit.event.block.BlockIgniteEvent: only the members W calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** ignitingEntity and ignitingBlock may be null. */
public class BlockIgniteEvent extends Event implements Cancellable {
    private final Block block;
    private final Entity ignitingEntity;
    private final Block ignitingBlock;
    private boolean cancelled;

    public BlockIgniteEvent(Block block, Entity ignitingEntity, Block ignitingBlock) {
        this.block = block;
        this.ignitingEntity = ignitingEntity;
        this.ignitingBlock = ignitingBlock;
    }

    public Block getBlock() { return block; }
    public Entity getIgnitingEntity() { return ignitingEntity; }
    public Block getIgnitingBlock() { return ignitingBlock; }

    /** The igniting entity when it is a player, else null. */
    public Player getPlayer() { return ignitingEntity instanceof Player player ? player : null; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
