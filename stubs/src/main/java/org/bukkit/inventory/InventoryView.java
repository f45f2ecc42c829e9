// Stand-in for Bukkit's org.bukkit.inventory.InventoryView: only the members W calls.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public interface InventoryView {
    Player getPlayer();
    void setTitle(String title);
}
