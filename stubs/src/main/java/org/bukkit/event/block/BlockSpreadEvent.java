// Stand-in for Bukkit's org.bukkit.event.block.BlockSpreadEvent: only the members W calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class BlockSpreadEvent extends Event implements Cancellable {
    private final Block block;
    private final Block source;
    private boolean cancelled;

    /**
     * Bukkit's constructor also takes the new block state.
     */
    public BlockSpreadEvent(Block block, Block source) {
        this.block = block;
        this.source = source;
    }

    public Block getBlock() { return block; }
    public Block getSource() { return source; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
