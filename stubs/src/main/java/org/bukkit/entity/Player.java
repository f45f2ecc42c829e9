// Stand-in for Bukkit's org.bukkit.entity.Player: only the members W calls.
package org.bukkit.entity;

import java.time.Instant;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import com.destroystokyo.paper.profile.PlayerProfile;
import net.kyori.adventure.text.Component;
import org.bukkit.BanEntry;
import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Extends LivingEntity directly, while Bukkit's Player extends HumanEntity, which in turn extends
 * LivingEntity.
 */
public interface Player extends LivingEntity, OfflinePlayer, CommandSender {
    Locale locale();
    Component displayName();
    void displayName(Component name);
    void playerListName(Component name);

    double getHealth();
    void setHealth(double health);
    AttributeInstance getAttribute(Attribute attribute);
    void setFoodLevel(int food);
    void setSaturation(float saturation);
    void setExhaustion(float exhaustion);
    void setFireTicks(int ticks);
    int getLevel();
    Player getKiller();
    Collection<PotionEffect> getActivePotionEffects();
    void removePotionEffect(PotionEffectType type);

    GameMode getGameMode();
    void setGameMode(GameMode mode);
    boolean getAllowFlight();
    void setAllowFlight(boolean allow);
    void setFlying(boolean flying);
    void setSleepingIgnored(boolean ignored);
    void setAffectsSpawning(boolean affects);

    PlayerInventory getInventory();
    Inventory getEnderChest();
    InventoryView openInventory(Inventory inventory);
    PersistentDataContainer getPersistentDataContainer();

    boolean canSee(Player other);
    void hidePlayer(Plugin plugin, Player other);
    void showPlayer(Plugin plugin, Player other);
    Set<PermissionAttachmentInfo> getEffectivePermissions();
    boolean performCommand(String command);
    <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
            double offsetX, double offsetY, double offsetZ, double extra, T data);
    void kick(Component message);
    BanEntry<PlayerProfile> ban(String reason, Instant expires, String source, boolean kick);
}
