// Part of the stand-in Paper server used by the example host and the tests.
package dev.torrivan.w.standin;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** An inventory a player has open, over their own. */
public final class StandinInventoryView implements InventoryView {

    private final Player player;
    private final Inventory top;
    private String title;

    StandinInventoryView(Player player, Inventory top, String title) {
        this.player = player;
        this.top = top;
        this.title = title;
    }

    @Override
    public Player getPlayer() {
        return player;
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
