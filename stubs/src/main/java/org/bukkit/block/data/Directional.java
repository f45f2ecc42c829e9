// Stand-in for Bukkit's org.bukkit.block.data.Directional: only the members W calls.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface Directional extends BlockData {
    BlockFace getFacing();
}
