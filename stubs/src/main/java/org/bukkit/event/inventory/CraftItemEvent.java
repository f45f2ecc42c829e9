// Stand-in for Bukkit's org.bukkit.event.inventory.CraftItemEvent: only the members W calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Recipe;

/**
 * Extends Event with a plain cancel flag, while Bukkit's class extends InventoryClickEvent.
 */
public class CraftItemEvent extends Event implements Cancellable {
    private final Recipe recipe;
    private final CraftingInventory inventory;
    private final Player whoClicked;
    private boolean cancelled;

    public CraftItemEvent(Recipe recipe, CraftingInventory inventory, Player whoClicked) {
        this.recipe = recipe;
        this.inventory = inventory;
        this.whoClicked = whoClicked;
    }

    public Recipe getRecipe() { return recipe; }
    public CraftingInventory getInventory() { return inventory; }
    public Player getWhoClicked() { return whoClicked; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
