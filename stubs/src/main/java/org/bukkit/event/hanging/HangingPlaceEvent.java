// Stand-in for Bukkit's org.bukkit.event.hanging.HangingPlaceEvent: only the members W calls.
package org.bukkit.event.hanging;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** block is the block the hanging is placed against, on its blockFace side. */
public class HangingPlaceEvent extends Event implements Cancellable {
    private final Player player;
    private final Block block;
    private final BlockFace blockFace;
    private boolean cancelled;

    public HangingPlaceEvent(Player player, Block block, BlockFace blockFace) {
        this.player = player;
        this.block = block;
        this.blockFace = blockFace;
    }

    public Player getPlayer() { return player; }
    public Block getBlock() { return block; }
    public BlockFace getBlockFace() { return blockFace; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
