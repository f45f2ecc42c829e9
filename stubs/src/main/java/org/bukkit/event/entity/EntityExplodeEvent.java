// Stand-in for Bukkit's org.bukkit.event.entity.EntityExplodeEvent: only the members W calls.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.event.Event;

/** blockList() is the list of blocks the explosion destroys; listeners may remove from it. */
public class EntityExplodeEvent extends Event {
    private final Location location;
    private final List<Block> blocks;

    public EntityExplodeEvent(Location location, List<Block> blocks) {
        this.location = location;
        this.blocks = blocks;
    }

    public Location getLocation() { return location; }
    public List<Block> blockList() { return blocks; }
}
