// Stand-in for Bukkit's org.bukkit.event.entity.PlayerDeathEvent: only the members W calls.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/** What a death drops and keeps; listeners change it, and the server applies it afterwards. */
public class PlayerDeathEvent extends Event {
    private final Player player;
    private final List<ItemStack> drops;
    private int droppedExp;
    private boolean keepInventory;
    private boolean keepLevel;
    private boolean shouldDropExperience = true;
    private int newExp;
    private int newLevel;
    private int newTotalExp;

    /**
     * Bukkit's class extends EntityDeathEvent, which holds the drops and dropped experience, while
     * this one extends Event and keeps them itself.
     */
    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp) {
        this.player = player;
        this.drops = drops;
        this.droppedExp = droppedExp;
    }

    public Player getPlayer() { return player; }
    public List<ItemStack> getDrops() { return drops; }
    public int getDroppedExp() { return droppedExp; }
    public void setDroppedExp(int droppedExp) { this.droppedExp = droppedExp; }
    public boolean getKeepInventory() { return keepInventory; }
    public void setKeepInventory(boolean keepInventory) { this.keepInventory = keepInventory; }
    public boolean getKeepLevel() { return keepLevel; }
    public void setKeepLevel(boolean keepLevel) { this.keepLevel = keepLevel; }
    public boolean shouldDropExperience() { return shouldDropExperience; }
    public void setShouldDropExperience(boolean shouldDropExperience) { this.shouldDropExperience = shouldDropExperience; }
    public int getNewExp() { return newExp; }
    public void setNewExp(int newExp) { this.newExp = newExp; }
    public int getNewLevel() { return newLevel; }
    public void setNewLevel(int newLevel) { this.newLevel = newLevel; }
    public int getNewTotalExp() { return newTotalExp; }
    public void setNewTotalExp(int newTotalExp) { this.newTotalExp = newTotalExp; }
}
