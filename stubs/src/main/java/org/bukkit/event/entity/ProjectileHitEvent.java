// Stand-in for Bukkit's org.bukkit.event.entity.ProjectileHitEvent: only the members W calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Extends Event directly, while Bukkit's class extends EntityEvent.
 */
public class ProjectileHitEvent extends Event implements Cancellable {
    private final Projectile entity;
    private boolean cancelled;

    public ProjectileHitEvent(Projectile entity) {
        this.entity = entity;
    }

    public Projectile getEntity() { return entity; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
