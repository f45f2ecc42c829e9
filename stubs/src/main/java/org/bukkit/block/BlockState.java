// Stand-in for Bukkit's org.bukkit.block.BlockState: only the members W calls.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public interface BlockState {
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Material getType();
}
