// Part of the stand-in Paper server used by the example host and the tests.
package dev.torrivan.w.standin;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;

/** A 16 x 16 column of a world, read live. */
record StandinChunk(StandinWorld world, int x, int z) implements Chunk {

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Entity[] getEntities() {
        return world.getEntities().stream().filter(e -> e.getLocation().getBlockX() >> 4 == x
                && e.getLocation().getBlockZ() >> 4 == z).toArray(Entity[]::new);
    }
}
