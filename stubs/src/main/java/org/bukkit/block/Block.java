// Stand-in for Bukkit's org.bukkit.block.Block: only the members W calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Location getLocation();
    Material getType();
    BlockData getBlockData();
    BlockState getState(boolean useSnapshot);
    Block getRelative(BlockFace face);
}
