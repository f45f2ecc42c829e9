// Stand-in for Bukkit's org.bukkit.event.hanging.HangingBreakEvent: only the members W calls.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Handlers of this event also get HangingBreakByEntityEvent. */
public class HangingBreakEvent extends Event implements Cancellable {
    /**
     * Bukkit's class extends HangingEvent, which holds the hanging entity.
     */
    private final Hanging entity;
    private final RemoveCause cause;
    private boolean cancelled;

    public HangingBreakEvent(Hanging entity, RemoveCause cause) {
        this.entity = entity;
        this.cause = cause;
    }

    public Hanging getEntity() { return entity; }
    public RemoveCause getCause() { return cause; }

    public enum RemoveCause {
        ENTITY, EXPLOSION
    }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
