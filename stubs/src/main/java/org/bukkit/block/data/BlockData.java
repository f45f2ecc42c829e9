// Stand-in for Bukkit's org.bukkit.block.data.BlockData: only the members W calls.
package org.bukkit.block.data;

public interface BlockData {
}
