// Stand-in for Bukkit's org.bukkit.event.player.PlayerBucketFillEvent: only the members W calls.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class PlayerBucketFillEvent extends Event implements Cancellable {
    private final Player player;
    private final Block block;
    private boolean cancelled;

    public PlayerBucketFillEvent(Player player, Block block) {
        this.player = player;
        this.block = block;
    }

    public Player getPlayer() { return player; }
    public Block getBlock() { return block; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
