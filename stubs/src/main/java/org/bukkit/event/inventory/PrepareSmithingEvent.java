// Stand-in for Bukkit's org.bukkit.event.inventory.PrepareSmithingEvent: only the members W calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.SmithingInventory;

public class PrepareSmithingEvent extends Event {
    private final SmithingInventory inventory;
    private ItemStack result;

    public PrepareSmithingEvent(SmithingInventory inventory, ItemStack result) {
        this.inventory = inventory;
        this.result = result;
    }

    public SmithingInventory getInventory() { return inventory; }
    public ItemStack getResult() { return result; }
    public void setResult(ItemStack result) { this.result = result; }
}
