// Stand-in for Bukkit's org.bukkit.event.entity.EntityDamageEvent: only the members W calls.
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Handlers of this event also get its ByEntity and ByBlock kinds. */
public class EntityDamageEvent extends Event implements Cancellable {
    private final Entity entity;
    private final DamageCause cause;
    private final DamageSource damageSource;
    private boolean cancelled;

    /**
     * Carries no damage amount, unlike Bukkit's.
     */
    public EntityDamageEvent(Entity entity, DamageCause cause, DamageSource damageSource) {
        this.entity = entity;
        this.cause = cause;
        this.damageSource = damageSource;
    }

    public Entity getEntity() { return entity; }
    public DamageCause getCause() { return cause; }
    public DamageSource getDamageSource() { return damageSource; }

    /**
     * Four causes only; Bukkit's DamageCause has many more.
     */
    public enum DamageCause {
        ENTITY_ATTACK, ENTITY_EXPLOSION, BLOCK_EXPLOSION, CUSTOM
    }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
