// Stand-in for Bukkit's org.bukkit.event.player.PlayerArmorStandManipulateEvent: only the members W calls.
package org.bukkit.event.player;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class PlayerArmorStandManipulateEvent extends Event implements Cancellable {
    private final Player player;
    private final ArmorStand rightClicked;
    private boolean cancelled;

    public PlayerArmorStandManipulateEvent(Player player, ArmorStand rightClicked) {
        this.player = player;
        this.rightClicked = rightClicked;
    }

    public Player getPlayer() { return player; }
    public ArmorStand getRightClicked() { return rightClicked; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
