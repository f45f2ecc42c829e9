// Stand-in for Bukkit's org.bukkit.event.entity.EntityDamageByEntityEvent: only the members W calls.
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    /**
     * Bukkit's constructor also takes the damage amount.
     */
    public EntityDamageByEntityEvent(Entity entity, DamageCause cause, DamageSource damageSource, Entity damager) {
        super(entity, cause, damageSource);
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}
