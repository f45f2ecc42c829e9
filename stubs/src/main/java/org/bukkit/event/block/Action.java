// Stand-in for Bukkit's org.bukkit.event.block.Action: only the members W calls.
package org.bukkit.event.block;

/** How a player interacts: PHYSICAL is stepping on or trampling a block. */
public enum Action {
    PHYSICAL, RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK
}
