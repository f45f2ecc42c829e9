// Stand-in for Bukkit's org.bukkit.inventory.InventoryView: only the members W calls.
package org.bukkit.inventory;

public interface InventoryView {
    void setTitle(String title);
}
