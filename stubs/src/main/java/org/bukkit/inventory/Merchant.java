// Stand-in for Bukkit's org.bukkit.inventory.Merchant: only the members W calls.
package org.bukkit.inventory;

public interface Merchant {
}
