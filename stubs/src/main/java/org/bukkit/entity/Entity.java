// Stand-in for Bukkit's org.bukkit.entity.Entity: only the members W calls.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();
    String getName();
    EntityType getType();
    Location getLocation();
    World getWorld();
    /** Where the entity came into being, or null. */
    Location getOrigin();
    boolean isDead();
    void remove();
    EntityScheduler getScheduler();
    CompletableFuture<Boolean> teleportAsync(Location location);
}
