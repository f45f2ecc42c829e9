// Stand-in for Bukkit's org.bukkit.event.world.StructureGrowEvent: only the members W calls.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.event.Event;

/** getBlocks() lists the blocks the growth sets; listeners may remove from it. */
public class StructureGrowEvent extends Event {
    private final Location location;
    private final List<BlockState> blocks;

    public StructureGrowEvent(Location location, List<BlockState> blocks) {
        this.location = location;
        this.blocks = blocks;
    }

    public Location getLocation() { return location; }
    public List<BlockState> getBlocks() { return blocks; }
}
