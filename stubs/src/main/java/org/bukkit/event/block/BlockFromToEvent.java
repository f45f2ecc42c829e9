// Stand-in for Bukkit's org.bukkit.event.block.BlockFromToEvent: only the members W calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Extends Event directly, while Bukkit's class extends BlockEvent.
 */
public class BlockFromToEvent extends Event implements Cancellable {
    private final Block block;
    private final Block toBlock;
    private boolean cancelled;

    public BlockFromToEvent(Block block, Block toBlock) {
        this.block = block;
        this.toBlock = toBlock;
    }

    public Block getBlock() { return block; }
    public Block getToBlock() { return toBlock; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
