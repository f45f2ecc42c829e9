// Part of the stand-in Paper server used by the example host and the tests.
package dev.torrivan.w.standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.Merchant;

/** An entity at a location; spawn() makes mobs of the kind their type calls for. */
public class StandinEntity implements Entity {

    /**
     * Only these types spawn as Enemy. In Paper, other hostile mobs such as skeletons and creepers
     * are Enemy too.
     */
    private static final Set<EntityType> HOSTILE = Set.of(EntityType.ZOMBIE, EntityType.HUSK, EntityType.ZOMBIE_VILLAGER,
            EntityType.ENDERMAN, EntityType.SILVERFISH, EntityType.VINDICATOR, EntityType.RAVAGER, EntityType.WITHER,
            EntityType.ENDER_DRAGON);

    final StandinServer server;
    private final UUID id;
    private final String name;
    private final EntityType type;
    private final Location origin;
    volatile Location location;
    volatile boolean dead;

    StandinEntity(StandinServer server, UUID id, String name, EntityType type, Location location) {
        this.server = server;
        this.id = id;
        this.name = name;
        this.type = type;
        this.origin = location;
        this.location = location;
    }

    /** A new entity of the type at the location, added to its world. */
    public static StandinEntity spawn(StandinServer server, EntityType type, Location at) {
        String name = type.name().charAt(0) + type.name().substring(1).toLowerCase(Locale.ROOT).replace('_', ' ');
        StandinEntity entity = HOSTILE.contains(type) ? new Monster(server, name, type, at)
                : type == EntityType.VILLAGER ? new Villager(server, name, type, at)
                : new StandinEntity(server, UUID.randomUUID(), name, type, at);
        ((StandinWorld) at.getWorld()).addEntity(entity);
        return entity;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getOrigin() {
        return origin;
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public void remove() {
        dead = true;
        ((StandinWorld) getWorld()).removeEntity(this);
    }

    @Override
    public EntityScheduler getScheduler() {
        return server.entityScheduler(this);
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location to) {
        ((StandinWorld) getWorld()).removeEntity(this);
        // Fires no teleport event and finishes at once with true. In Paper, a cancelled teleport
        // completes the future with false.
        location = to;
        ((StandinWorld) to.getWorld()).addEntity(this);
        return CompletableFuture.completedFuture(true);
    }

    /** A hostile mob. */
    static final class Monster extends StandinEntity implements Enemy {
        Monster(StandinServer server, String name, EntityType type, Location at) {
            super(server, UUID.randomUUID(), name, type, at);
        }
    }

    /** A villager, which trades. */
    static final class Villager extends StandinEntity implements LivingEntity, Merchant {
        Villager(StandinServer server, String name, EntityType type, Location at) {
            super(server, UUID.randomUUID(), name, type, at);
        }
    }
}
