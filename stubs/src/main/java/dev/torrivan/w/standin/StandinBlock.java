// Part of the stand-in Paper server used by the example host and the tests.
package dev.torrivan.w.standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.InventoryHolder;

/** A position in a world; its type is read from and written to the world. */
public record StandinBlock(StandinWorld world, int x, int y, int z) implements Block {

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Material getType() {
        return world.typeAt(x, y, z);
    }

    public void setType(Material type) {
        world.setTypeAt(x, y, z, type);
    }

    @Override
    public BlockData getBlockData() {
        // Gives a new, empty BlockData, unlike Paper, which returns the block's real data for its
        // type and state.
        return new BlockData() { };
    }

    /** A snapshot of the type; a chest's state holds an inventory. */
    @Override
    public BlockState getState(boolean useSnapshot) {
        // The useSnapshot argument is ignored. Only a chest gets an InventoryHolder state here,
        // whereas in Paper barrels, furnaces and other containers do too.
        return getType() == Material.CHEST ? new Container(world, x, y, z, getType()) : new State(world, x, y, z, getType());
    }

    @Override
    public Block getRelative(BlockFace face) {
        return new StandinBlock(world, x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    record State(StandinWorld world, int x, int y, int z, Material type) implements BlockState {
        @Override public World getWorld() { return world; }
        @Override public int getX() { return x; }
        @Override public int getY() { return y; }
        @Override public int getZ() { return z; }
        @Override public Material getType() { return type; }
    }

    record Container(StandinWorld world, int x, int y, int z, Material type) implements BlockState, InventoryHolder {
        @Override public World getWorld() { return world; }
        @Override public int getX() { return x; }
        @Override public int getY() { return y; }
        @Override public int getZ() { return z; }
        @Override public Material getType() { return type; }
    }
}
