/*
 * Rewrites join and quit broadcasts from MiniMessage templates in the config, and cancels block
 * breaking, block placing and player damage inside a square around the world spawn. The three
 * protection handlers share inProtectedSpawn, which checks the acting player and the target
 * location against the radius, the bypass permission and region trust. Config and region service
 * come through suppliers and are read on every event, so a reloaded config or a region service
 * that appears later takes effect without rebuilding this listener.
 */
package dev.torrivan.w.rules;

import dev.torrivan.w.api.RegionService;

import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Custom join/quit/first-join messages, and spawn build/break protection
 * — own-land exempt, configurable radius around the world spawn.
 */
final class MessagesAndSpawn implements Listener {

    /**
     * Players holding this permission are never blocked by spawn protection, for building or for
     * PvP.
     */
    static final String SPAWN_BYPASS = "w.rules.spawn.bypass";

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private final Supplier<RulesConfig> config;
    private final Supplier<RegionService> regions;

    MessagesAndSpawn(Supplier<RulesConfig> config, Supplier<RegionService> regions) {
        this.config = config;
        this.regions = regions;
    }

    @EventHandler(priority = EventPriority.HIGH)
    void onJoin(PlayerJoinEvent event) {
        RulesConfig.JoinMessages cfg = config.get().messages();
        if (!cfg.customEnabled()) return; // keep Paper's vanilla join lines
        Player player = event.getPlayer();
        // The first-join template wins only for a player who has never played before and when it
        // is non-blank; otherwise the ordinary join template is used.
        String template = !player.hasPlayedBefore() && cfg.firstJoin() != null && !cfg.firstJoin().isBlank()
                ? cfg.firstJoin() : cfg.join();
        if (template == null || template.isBlank()) {
            event.joinMessage(null); // silent: vanilla auto-broadcast must be cleared explicitly
        } else {
            // Placeholder.unparsed inserts the name as literal text, so a name is never read as
            // MiniMessage tags.
            event.joinMessage(MM.deserialize(template,
                    Placeholder.unparsed("player", player.getName())));
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    void onQuit(PlayerQuitEvent event) {
        RulesConfig.JoinMessages cfg = config.get().messages();
        if (!cfg.customEnabled()) return;
        String template = cfg.quit();
        if (template == null || template.isBlank()) {
            event.quitMessage(null); // silent: vanilla auto-broadcast must be cleared explicitly
        } else {
            event.quitMessage(MM.deserialize(template,
                    Placeholder.unparsed("player", event.getPlayer().getName())));
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onBreak(BlockBreakEvent event) {
        if (inProtectedSpawn(event.getPlayer(), event.getBlock().getLocation())) {
            event.setCancelled(true);
            event.getPlayer().sendActionBar(Component.translatable("w-rules.spawn.protected"));
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onPlace(BlockPlaceEvent event) {
        if (inProtectedSpawn(event.getPlayer(), event.getBlock().getLocation())) {
            event.setCancelled(true);
            event.getPlayer().sendActionBar(Component.translatable("w-rules.spawn.protected"));
        }
    }

    /**
     * PvP at spawn: cancels player damage when the victim stands inside
     * the protected spawn area as seen from the attacker (same rules as
     * building there).
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onPvpInSpawn(org.bukkit.event.entity.EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;
        // If no responsible player is resolved, or players hurt themselves, the damage is left
        // alone.
        Player attacker = Pvp.responsible(event.getDamageSource().getCausingEntity(),
                event.getDamager());
        if (attacker == null || attacker.equals(victim)) return;
        // The check uses the attacker's permission and region trust but the victim's position, so
        // a bypass holder can still hit players standing at spawn.
        if (inProtectedSpawn(attacker, victim.getLocation())) {
            event.setCancelled(true);
            attacker.sendActionBar(Component.translatable("w-rules.spawn.protected"));
        }
    }

    /**
     * Returns true only when protection is on (radius above zero), the actor lacks bypass, the
     * location has a world, and no claim exempts the actor.
     */
    boolean inProtectedSpawn(Player actor, org.bukkit.Location loc) {
        int radius = config.get().spawnProtection().radius();
        if (radius <= 0 || actor.hasPermission(SPAWN_BYPASS) || loc.getWorld() == null) return false;
        // Land claims exempt: players trusted to build in a claimed region
        // are not blocked, even within the radius.
        RegionService rs = regions.get();
        // The exemption needs both a region at the location and BUILD trust there; an unclaimed
        // spot inside the radius stays protected.
        if (rs != null && rs.regionAt(loc).isPresent()
                && rs.allows(actor.getUniqueId(), loc, RegionService.Trust.BUILD)) {
            return false;
        }
        org.bukkit.Location spawn = loc.getWorld().getSpawnLocation();
        // The area is a square on X and Z, with height ignored: with radius 16 and spawn at X 0, Z
        // 0, a block at X 16, Z -10 is protected, while one at X 17 is not.
        return Math.abs(loc.getBlockX() - spawn.getBlockX()) <= radius
                && Math.abs(loc.getBlockZ() - spawn.getBlockZ()) <= radius;
    }
}
