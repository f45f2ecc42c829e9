// Stand-in for Bukkit's org.bukkit.block.BlockType: only the members W calls.
package org.bukkit.block;

public interface BlockType {
    boolean isInteractable();
}
