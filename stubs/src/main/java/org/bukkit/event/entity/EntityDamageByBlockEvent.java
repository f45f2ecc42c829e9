// Stand-in for Bukkit's org.bukkit.event.entity.EntityDamageByBlockEvent: only the members W calls.
package org.bukkit.event.entity;

import org.bukkit.block.BlockState;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;

/** damagerBlockState is null when the block is unknown. */
public class EntityDamageByBlockEvent extends EntityDamageEvent {
    private final BlockState damagerBlockState;

    public EntityDamageByBlockEvent(Entity entity, DamageCause cause, DamageSource damageSource,
            BlockState damagerBlockState) {
        super(entity, cause, damageSource);
        this.damagerBlockState = damagerBlockState;
    }

    public BlockState getDamagerBlockState() { return damagerBlockState; }
}
