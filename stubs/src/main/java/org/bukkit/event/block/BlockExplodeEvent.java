// Stand-in for Bukkit's org.bukkit.event.block.BlockExplodeEvent: only the members W calls.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/** blockList() is the list of blocks the explosion destroys; listeners may remove from it. */
public class BlockExplodeEvent extends Event {
    private final Block block;
    private final List<Block> blocks;

    public BlockExplodeEvent(Block block, List<Block> blocks) {
        this.block = block;
        this.blocks = blocks;
    }

    public Block getBlock() { return block; }
    public List<Block> blockList() { return blocks; }
}
