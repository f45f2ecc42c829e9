// Stand-in for Bukkit's org.bukkit.event.entity.CreatureSpawnEvent: only the members W calls.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class CreatureSpawnEvent extends Event implements Cancellable {
    private final LivingEntity entity;
    private final SpawnReason spawnReason;
    private boolean cancelled;

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason spawnReason) {
        this.entity = entity;
        this.spawnReason = spawnReason;
    }

    public LivingEntity getEntity() { return entity; }
    public SpawnReason getSpawnReason() { return spawnReason; }

    public Location getLocation() { return entity.getLocation(); }
    public EntityType getEntityType() { return entity.getType(); }

    /**
     * Five reasons only; Bukkit's SpawnReason has many more, such as SPAWNER and BREEDING.
     */
    public enum SpawnReason {
        NATURAL, PATROL, REINFORCEMENTS, CUSTOM, COMMAND
    }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
