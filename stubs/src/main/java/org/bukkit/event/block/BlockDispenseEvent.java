// Stand-in for Bukkit's org.bukkit.event.block.BlockDispenseEvent: only the members W calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class BlockDispenseEvent extends Event implements Cancellable {
    private final Block block;
    private boolean cancelled;

    /**
     * Bukkit's constructor also takes the item and velocity.
     */
    public BlockDispenseEvent(Block block) {
        this.block = block;
    }

    public Block getBlock() { return block; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
