// Stand-in for Bukkit's org.bukkit.event.entity.EntityTargetLivingEntityEvent: only the members W calls.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityTargetLivingEntityEvent extends Event implements Cancellable {
    private final LivingEntity target;
    private boolean cancelled;

    /**
     * Bukkit's constructor also takes the targeting entity and reason.
     */
    public EntityTargetLivingEntityEvent(LivingEntity target) {
        this.target = target;
    }

    public LivingEntity getTarget() { return target; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
