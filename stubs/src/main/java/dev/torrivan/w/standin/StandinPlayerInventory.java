// Part of the stand-in Paper server used by the example host and the tests.
package dev.torrivan.w.standin;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Slots 0-8 hotbar, 9-35 main, 36-39 armour, 40 off hand; the main hand is hotbar slot 0. */
public final class StandinPlayerInventory extends StandinInventory implements PlayerInventory {

    public StandinPlayerInventory() {
        super(41);
    }

    @Override
    int storageSize() {
        return 36;
    }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(0);
        return item == null ? new ItemStack(org.bukkit.Material.AIR, 0) : item;
    }
}
