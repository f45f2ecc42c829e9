// Stand-in for Bukkit's org.bukkit.inventory.CraftingInventory: only the members W calls.
package org.bukkit.inventory;

public interface CraftingInventory extends Inventory {
    ItemStack getResult();
    void setResult(ItemStack result);
    ItemStack[] getMatrix();
}
