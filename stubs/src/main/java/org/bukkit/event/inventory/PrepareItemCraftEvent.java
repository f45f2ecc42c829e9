// Stand-in for Bukkit's org.bukkit.event.inventory.PrepareItemCraftEvent: only the members W calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;

/**
 * Extends Event directly, while Bukkit's class extends InventoryEvent.
 */
public class PrepareItemCraftEvent extends Event {
    private final CraftingInventory inventory;
    private final InventoryView view;

    public PrepareItemCraftEvent(CraftingInventory inventory, InventoryView view) {
        this.inventory = inventory;
        this.view = view;
    }

    public CraftingInventory getInventory() { return inventory; }
    public InventoryView getView() { return view; }
}
