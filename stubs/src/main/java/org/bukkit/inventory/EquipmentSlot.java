// Stand-in for Bukkit's org.bukkit.inventory.EquipmentSlot: only the members W calls.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND
}
