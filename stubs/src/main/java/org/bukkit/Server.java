// Stand-in for Bukkit's org.bukkit.Server: only the members W calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import io.papermc.paper.ban.BanListType;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

public interface Server {

    String getName();

    String getVersion();

    String getMinecraftVersion();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    OfflinePlayer getOfflinePlayerIfCached(String name);

    List<World> getWorlds();

    World getWorld(UUID uid);

    World getWorld(NamespacedKey key);

    int broadcast(Component message);

    <B extends BanList<?>> B getBanList(BanListType<B> type);

    ConsoleCommandSender getConsoleSender();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    AsyncScheduler getAsyncScheduler();

    GlobalRegionScheduler getGlobalRegionScheduler();

    RegionScheduler getRegionScheduler();

    boolean isPrimaryThread();

    boolean isOwnedByCurrentRegion(Location location);

    boolean isOwnedByCurrentRegion(Entity entity);

    boolean isStopping();
}
