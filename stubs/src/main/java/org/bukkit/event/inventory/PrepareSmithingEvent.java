// Stand-in for Bukkit's org.bukkit.event.inventory.PrepareSmithingEvent: only the members W calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class PrepareSmithingEvent extends Event {
    private ItemStack result;

    public PrepareSmithingEvent(ItemStack result) {
        this.result = result;
    }

    public ItemStack getResult() { return result; }
    public void setResult(ItemStack result) { this.result = result; }
}
