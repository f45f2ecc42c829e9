// Stand-in for Bukkit's org.bukkit.inventory.Recipe: only the members W calls.
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
