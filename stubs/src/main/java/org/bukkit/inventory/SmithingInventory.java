// Stand-in for Bukkit's org.bukkit.inventory.SmithingInventory: only the members W calls.
package org.bukkit.inventory;

public interface SmithingInventory extends Inventory {
    ItemStack getInputEquipment();
}
