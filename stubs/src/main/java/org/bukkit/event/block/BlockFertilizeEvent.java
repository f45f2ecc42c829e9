// Stand-in for Bukkit's org.bukkit.event.block.BlockFertilizeEvent: only the members W calls.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** player is null for a dispenser; getBlocks() lists the changes, which listeners may remove. */
public class BlockFertilizeEvent extends Event implements Cancellable {
    private final Block block;
    private final Player player;
    private final List<BlockState> blocks;
    private boolean cancelled;

    public BlockFertilizeEvent(Block block, Player player, List<BlockState> blocks) {
        this.block = block;
        this.player = player;
        this.blocks = blocks;
    }

    public Block getBlock() { return block; }
    public Player getPlayer() { return player; }
    public List<BlockState> getBlocks() { return blocks; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
