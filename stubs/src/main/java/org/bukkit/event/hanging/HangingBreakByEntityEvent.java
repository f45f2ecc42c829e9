// Stand-in for Bukkit's org.bukkit.event.hanging.HangingBreakByEntityEvent: only the members W calls.
package org.bukkit.event.hanging;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;

public class HangingBreakByEntityEvent extends HangingBreakEvent {
    private final Entity remover;

    /**
     * Bukkit's constructor takes the remover before the cause.
     */
    public HangingBreakByEntityEvent(Hanging entity, RemoveCause cause, Entity remover) {
        super(entity, cause);
        this.remover = remover;
    }

    public Entity getRemover() { return remover; }
}
