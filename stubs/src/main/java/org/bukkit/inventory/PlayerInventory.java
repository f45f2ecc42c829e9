// Stand-in for Bukkit's org.bukkit.inventory.PlayerInventory: only the members W calls.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();
}
