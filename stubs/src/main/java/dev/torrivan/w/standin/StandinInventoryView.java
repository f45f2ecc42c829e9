// Part of the stand-in Paper server used by the example host and the tests.
package dev.torrivan.w.standin;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** An inventory a player has open, over their own. */
public final class StandinInventoryView implements InventoryView {

    private final Inventory top;
    private String title;

    StandinInventoryView(Inventory top, String title) {
        this.top = top;
        this.title = title;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }
}
