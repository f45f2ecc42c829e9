// Stand-in for Bukkit's org.bukkit.event.inventory.InventoryDragEvent: only the members W calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Bukkit's class extends InventoryInteractEvent and keeps cancellation as Result DENY.
 */
public class InventoryDragEvent extends Event implements Cancellable {
    private final Player whoClicked;
    private boolean cancelled;

    public InventoryDragEvent(Player whoClicked) {
        this.whoClicked = whoClicked;
    }

    public Player getWhoClicked() { return whoClicked; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
