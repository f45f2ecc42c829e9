// Stand-in for Bukkit's org.bukkit.World: only the members W calls.
package org.bukkit;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

public interface World {
    enum Environment { NORMAL, NETHER, THE_END }

    String getName();
    UUID getUID();
    NamespacedKey getKey();
    Environment getEnvironment();
    int getMinHeight();
    int getMaxHeight();
    int getSeaLevel();
    Location getSpawnLocation();
    WorldBorder getWorldBorder();
    Block getBlockAt(int x, int y, int z);
    int getHighestBlockYAt(int x, int z);
    Chunk getChunkAt(int x, int z);
    CompletableFuture<Chunk> getChunkAtAsync(int x, int z);
    <T> T getGameRuleValue(GameRule<T> rule);
    void dropItemNaturally(Location location, ItemStack item);
}
