/*
 * Enforces a set of gameplay bans and per-chunk spawn caps as event handlers. It blocks the mace
 * at crafting and on hit, stops end crystal and out-of-Nether block explosions from hurting
 * players, refuses elytra gliding in the Nether or End, stops travel into the End, clears
 * netherite upgrades and caps creature spawns per chunk. Every handler asks the config supplier
 * afresh on each event and returns early when its own switch is off. The bypass permission exempts
 * players from the mace, elytra and End rules; the crystal, anchor, netherite and chunk-cap rules
 * apply to everyone.
 */
package dev.torrivan.w.rules;

import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.ItemStack;

/** Item bans, dimension bans and chunk limits, all read from the same injected config. */
final class BansAndCaps implements Listener {

    /**
     * Checked on the acting player by the mace, elytra and End rules; holders of this node are let
     * through.
     */
    static final String BYPASS_PERMISSION = "w.rules.bans.bypass";

    /**
     * Read on each event rather than cached, so the rules follow whatever config the supplier
     * currently returns.
     */
    private final Supplier<RulesConfig> config;

    BansAndCaps(Supplier<RulesConfig> config) {
        this.config = config;
    }

    // --- item bans ---------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH)
    void onPrepareCraft(PrepareItemCraftEvent event) {
        if (!config.get().bans().mace()) return;
        ItemStack result = event.getInventory().getResult();
        // Only a mace result is touched; every other recipe result is left alone, and an empty
        // result slot is skipped by the null check.
        if (result != null && result.getType() == org.bukkit.Material.MACE
                && !event.getView().getPlayer().hasPermission(BYPASS_PERMISSION)) {
            event.getInventory().setResult(null); // hidden before it is ever clickable
        }
    }

    /**
     * Cancels the craft click itself as well, so a mace result that still reaches the slot cannot
     * be taken out.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    void onCraft(CraftItemEvent event) {
        if (!config.get().bans().mace()) return;
        // Reads the matched recipe's result rather than the inventory slot.
        ItemStack result = event.getRecipe().getResult();
        if (result.getType() == org.bukkit.Material.MACE
                && !event.getWhoClicked().hasPermission(BYPASS_PERMISSION)) {
            event.setCancelled(true);
            event.getWhoClicked().sendMessage(Component.translatable("w-rules.bans.mace"));
        }
    }

    // --- end crystal / respawn anchor PvP ----------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    void onDamageByEntity(org.bukkit.event.entity.EntityDamageByEntityEvent event) {
        // Read once so the mace and the crystal checks below see the same config.
        RulesConfig.Bans bans = config.get().bans();
        // Mace, swung by a player without the bypass.
        if (bans.mace()
                && event.getDamager() instanceof Player attacker
                && attacker.getInventory().getItemInMainHand().getType() == org.bukkit.Material.MACE
                && !attacker.hasPermission(BYPASS_PERMISSION)) {
            event.setCancelled(true);
            attacker.sendActionBar(Component.translatable("w-rules.bans.mace"));
            // Returning here keeps a cancelled mace hit from going on to the crystal rule; only
            // the main-hand item counts, so a mace held elsewhere does not block hits.
            return;
        }
        if (!bans.endCrystalPvp()) return;
        // Crystal damage is only stopped against players; mobs and other entities still take it.
        if (!(event.getEntity() instanceof Player)) return;
        Entity damager = event.getDamager();
        // Any other damager, a player included, passes through untouched.
        if (damager instanceof org.bukkit.entity.EnderCrystal) event.setCancelled(true);
    }

    /**
     * Block-explosion damage to players outside the Nether, where a respawn anchor
     * explodes instead of setting a spawn point.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    void onDamageByBlock(org.bukkit.event.entity.EntityDamageByBlockEvent event) {
        if (!config.get().bans().respawnAnchorPvp()) return;
        // Nether explosions are left alone; only players taking BLOCK_EXPLOSION damage elsewhere
        // are considered.
        if (!(event.getEntity() instanceof Player victim)
                || event.getCause() != org.bukkit.event.entity.EntityDamageEvent.DamageCause.BLOCK_EXPLOSION
                || victim.getWorld().getEnvironment() == World.Environment.NETHER) return;
        // Three outcomes follow from the exploding block: a known respawn anchor is cancelled, a
        // known other block is allowed, and an unknown block is cancelled in the Overworld but
        // allowed in the End.
        BlockState damager = event.getDamagerBlockState();
        // Only a known non-anchor block stands down.
        if (damager != null && damager.getType() != org.bukkit.Material.RESPAWN_ANCHOR) return;
        // In the End an unknown block is not treated as an anchor.
        if (damager == null && victim.getWorld().getEnvironment() == World.Environment.THE_END) return;
        // Example: an Overworld explosion with no recorded block reaches here and is cancelled, as
        // is an anchor in the End.
        event.setCancelled(true);
    }

    // --- elytra bans -------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    void onGlide(org.bukkit.event.entity.EntityToggleGlideEvent event) {
        // Only the start of gliding is judged; stopping is never blocked, and non-player gliders
        // are ignored.
        if (!event.isGliding() || !(event.getEntity() instanceof Player player)) return;
        if (player.hasPermission(BYPASS_PERMISSION)) return;
        RulesConfig.Bans bans = config.get().bans();
        World.Environment env = player.getWorld().getEnvironment();
        // No Overworld switch exists, so gliding there is never cancelled by this rule.
        if ((env == World.Environment.NETHER && bans.elytraInNether())
                || (env == World.Environment.THE_END && bans.elytraInEnd())) {
            event.setCancelled(true);
            player.sendActionBar(Component.translatable("w-rules.bans.elytra"));
        }
    }

    // --- dimension bans ----------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    void onPortal(org.bukkit.event.player.PlayerPortalEvent event) {
        // Portal and teleport events use the same test, so entering the End by either route is
        // refused.
        if (!config.get().bans().endDimension()) return;
        // A destination without a known world cannot be judged, so the move goes ahead.
        if (event.getTo() == null || event.getTo().getWorld() == null) return;
        if (event.getTo().getWorld().getEnvironment() == World.Environment.THE_END
                && !event.getPlayer().hasPermission(BYPASS_PERMISSION)) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(Component.translatable("w-rules.bans.end"));
        }
    }

    /**
     * Same check as onPortal, applied to teleport events.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    void onTeleport(org.bukkit.event.player.PlayerTeleportEvent event) {
        if (!config.get().bans().endDimension()) return;
        if (event.getTo() == null || event.getTo().getWorld() == null) return;
        if (event.getTo().getWorld().getEnvironment() == World.Environment.THE_END
                && !event.getPlayer().hasPermission(BYPASS_PERMISSION)) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(Component.translatable("w-rules.bans.end"));
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    void onSmithing(org.bukkit.event.inventory.PrepareSmithingEvent event) {
        if (!config.get().bans().netheriteUpgrade()) return;
        ItemStack result = event.getResult();
        // The equipment slot holds the item being upgraded; an empty slot counts as non-netherite.
        ItemStack base = event.getInventory().getInputEquipment();
        // A result whose material name starts with NETHERITE_ is cleared, with no bypass, unless
        // the base already was netherite (a trim, not an upgrade).
        if (result != null && result.getType().name().startsWith("NETHERITE_")
                && (base == null || !base.getType().name().startsWith("NETHERITE_"))) {
            // Example: a diamond sword base with a NETHERITE_SWORD result is cleared; a netherite
            // sword base being trimmed keeps its result.
            event.setResult(null);
        }
    }

    // --- chunk caps --------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    void onSpawn(CreatureSpawnEvent event) {
        RulesConfig.Caps caps = config.get().caps();
        // A limit of zero or below switches that cap off; with both off, no chunk is scanned.
        if (caps.maxEntitiesPerChunk() <= 0 && caps.maxVillagersPerChunk() <= 0) return;
        var reason = event.getSpawnReason();
        // Plugin and command spawns are not capped.
        if (reason == CreatureSpawnEvent.SpawnReason.CUSTOM
                || reason == CreatureSpawnEvent.SpawnReason.COMMAND) return;

        // Both caps count from this one snapshot of the entities in the chunk at the spawn
        // location.
        Chunk chunk = event.getLocation().getChunk();
        Entity[] existing = chunk.getEntities();

        // Villagers face their own cap first; a villager under that cap must still pass the
        // general cap below.
        if (caps.maxVillagersPerChunk() > 0 && event.getEntityType() == org.bukkit.entity.EntityType.VILLAGER) {
            long villagers = java.util.Arrays.stream(existing)
                    .filter(e -> e.getType() == org.bukkit.entity.EntityType.VILLAGER).count();
            // Example: with a villager cap of 4 and 4 villagers present, the next villager is
            // refused.
            if (villagers >= caps.maxVillagersPerChunk()) {
                event.setCancelled(true);
                return;
            }
        }
        if (caps.maxEntitiesPerChunk() > 0) {
            // Players are excluded, but every other living entity, villagers included, counts
            // towards the general cap; non-living entities do not.
            long living = java.util.Arrays.stream(existing)
                    .filter(e -> e instanceof org.bukkit.entity.LivingEntity && !(e instanceof Player))
                    .count();
            // Example: cap 50 with 50 living mobs present cancels the spawn, with 49 it goes
            // ahead, so capped spawn reasons fill a chunk up to the cap but not past it.
            if (living >= caps.maxEntitiesPerChunk()) event.setCancelled(true);
        }
    }
}
