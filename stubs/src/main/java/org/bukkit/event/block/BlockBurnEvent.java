// Stand-in for Bukkit's org.bukkit.event.block.BlockBurnEvent: only the members W calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** ignitingBlock is null when the fire's source is unknown. */
public class BlockBurnEvent extends Event implements Cancellable {
    private final Block block;
    private final Block ignitingBlock;
    private boolean cancelled;

    public BlockBurnEvent(Block block, Block ignitingBlock) {
        this.block = block;
        this.ignitingBlock = ignitingBlock;
    }

    public Block getBlock() { return block; }
    public Block getIgnitingBlock() { return ignitingBlock; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
