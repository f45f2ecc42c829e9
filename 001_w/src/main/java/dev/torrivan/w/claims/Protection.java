/*
 * Enforces land claims on a Bukkit server by listening to block, entity, fire, flow, piston,
 * explosion and teleport events. Each handler resolves the region at the affected spot through
 * Claims. When a player is behind the action, it asks whether that player holds the Trust level
 * the action needs, and cancels and warns if not. When no player is behind it, the handler
 * consults region flags and the reach rule between source and target regions. The only shared
 * mutable state is the per-player warning timestamp map, which is cleared when the player quits.
 * Almost every handler runs at LOW priority and skips events already cancelled.
 */
package dev.torrivan.w.claims;

import dev.torrivan.w.api.RegionService.Region;
import dev.torrivan.w.api.RegionService.Trust;
import dev.torrivan.w.api.SoundService;
import dev.torrivan.w.claims.Claims.Flag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.LongSupplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.translation.Argument;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFertilizeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.CauldronLevelChangeEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketEntityEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleDamageEvent;
import org.bukkit.event.world.PortalCreateEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Merchant;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

final class Protection implements Listener {
    /** How long a player gets no repeated denial warning. */
    static final long QUIET_NANOS = 3_000_000_000L;

    /** Right-clicking these stays free inside a claim. */
    private static final Set<Material> FREE = Set.of(Material.CRAFTING_TABLE, Material.ENCHANTING_TABLE,
            Material.STONECUTTER, Material.LOOM, Material.CARTOGRAPHY_TABLE, Material.SMITHING_TABLE,
            Material.GRINDSTONE, Material.ENDER_CHEST);

    /** Mobs whose block changes are always blocked inside claims. */
    private static final Set<EntityType> GRIEFERS = Set.of(EntityType.ENDERMAN, EntityType.WITHER, EntityType.WITHER_SKULL,
            EntityType.RAVAGER, EntityType.SILVERFISH, EntityType.ZOMBIE, EntityType.ZOMBIE_VILLAGER, EntityType.HUSK,
            EntityType.VINDICATOR, EntityType.ENDER_DRAGON);

    /**
     * Source of regions, trust checks and flags; every decision in this listener goes through it.
     */
    private final Claims claims;
    /**
     * Resolves a region owner's UUID to a display name for the denial message; a null result falls
     * back to the raw UUID string.
     */
    private final Function<UUID, String> names;
    /**
     * Clock in nanoseconds, supplied from outside so the warning cooldown can be driven by any
     * time source.
     */
    private final LongSupplier nanos;
    private final SoundService sounds;
    /**
     * Player UUID to the nanos value of the last warning actually sent; concurrent map, removed
     * again by onQuit.
     */
    private final Map<UUID, Long> lastWarned = new ConcurrentHashMap<>();

    /**
     * All collaborators are injected; the listener builds nothing itself apart from its warning
     * map.
     */
    Protection(Claims claims, Function<UUID, String> names, LongSupplier nanos, SoundService sounds) {
        this.claims = claims;
        this.names = names;
        this.nanos = nanos;
        this.sounds = sounds;
    }

    /**
     * Returns null for unclaimed land; only x and z are passed, so a block's height never changes
     * the result.
     */
    private Region at(Block block) {
        return claims.regionAt(block.getWorld().getUID(), block.getX(), block.getZ()).orElse(null);
    }

    /**
     * Location variant; null likewise means no claim covers the spot.
     */
    private Region at(Location location) {
        return claims.regionAt(location).orElse(null);
    }

    /**
     * BlockState variant for lists of pending changes; it uses the state's own coordinates, not a
     * live block, and only x and z.
     */
    private Region at(BlockState state) {
        return claims.regionAt(state.getWorld().getUID(), state.getX(), state.getZ()).orElse(null);
    }

    /**
     * The translation key is built from the trust level, so each level gets its own denial text.
     */
    private boolean denied(Player player, Region region, Trust level) {
        return denied(player, region, level, "w-claims.denied." + Claims.name(level));
    }

    /** Cancels nothing; warns at most once per player per {@link #QUIET_NANOS}. */
    private boolean denied(Player player, Region region, Trust level, String message) {
        // Unclaimed land (null region) never denies, and neither does a region where Claims says
        // the player holds the level.
        if (region == null || claims.allows(player.getUniqueId(), region, level)) {
            return false;
        }
        // Owner name for the message argument; when the lookup yields null, the UUID string is
        // shown instead.
        String name = names.apply(region.owner());
        warn(player, Component.translatable(message,
                Argument.string("owner", name == null ? region.owner().toString() : name)));
        return true;
    }

    /**
     * Example: warned at 10.0 s, a second denial at 11.5 s is 1.5e9 ns later, below QUIET_NANOS,
     * so it stays silent; a denial at 13.0 s is 3.0e9 ns later and is sent. Suppressed attempts do
     * not refresh the timestamp.
     */
    private void warn(Player player, Component message) {
        long now = nanos.getAsLong();
        Long last = lastWarned.get(player.getUniqueId());
        if (last == null || now - last >= QUIET_NANOS) {
            lastWarned.put(player.getUniqueId(), now);
            player.sendMessage(message);
            sounds.play(player, "error");
        }
    }

    /**
     * Combat is refused if either the target's spot or the attacker's spot lies in a region with
     * PVP off. Example: target in unclaimed land, attacker inside a claim without PVP, so the
     * second test fails and this returns true.
     */
    private boolean noPvp(Player attacker, Player target) {
        Region region = at(target.getLocation());
        if (region == null || claims.flag(region, Flag.PVP)) {
            region = at(attacker.getLocation());
            if (region == null || claims.flag(region, Flag.PVP)) {
                return false;
            }
        }
        // Reached only when one of the two regions has PVP off; the warning goes to the attacker.
        warn(attacker, Component.translatable("w-claims.denied.pvp"));
        return true;
    }

    /**
     * Shared shortcut for handlers whose only response to a denial is cancelling the whole event.
     */
    private void check(Cancellable event, Player player, Region region, Trust level) {
        if (denied(player, region, level)) {
            event.setCancelled(true);
        }
    }

    /**
     * Resolves who is responsible: the player directly, or the shooter of a projectile.
     * Projectiles from dispensers or mobs give null, so those hits are not treated as a player's.
     */
    private static Player player(Entity attacker) {
        if (attacker instanceof Player player) {
            return player;
        }
        if (attacker instanceof Projectile projectile) {
            return projectile.getShooter() instanceof Player shooter ? shooter : null;
        }
        return null;
    }

    /** May something in {@code from} reach into {@code to} at all? Unclaimed land reaches no claim. */
    static boolean reaches(Region from, Region to) {
        // && binds tighter than ||, so this reads to == null || (from != null && ...). Example:
        // from id 5, to id 7 with parent 5 and not restricted: true; the same to marked
        // restricted: false; from null into any claim: false; anything into unclaimed land: true.
        return to == null || from != null
                && (from.id() == to.id() || to.parent() == from.id() && !to.restricted());
    }

    /**
     * True when the source block's region may not reach the target block's region; used for
     * spread, flow, pistons and dispensers.
     */
    private boolean crosses(Block from, Block to) {
        return !reaches(at(from), at(to));
    }

    /**
     * Edits the event's list in place, dropping only the changes that land in regions the source
     * cannot reach; the rest still happen.
     */
    private void keepOut(Region from, List<BlockState> blocks) {
        blocks.removeIf(state -> !reaches(from, at(state)));
    }

    // --- blocks and their doors ---

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Breaking a block needs BUILD in the region of that block.
        check(event, event.getPlayer(), at(event.getBlock()), Trust.BUILD);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        check(event, event.getPlayer(), at(event.getBlock()), Trust.BUILD);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        // Emptying a bucket is checked against the block the event reports, at BUILD.
        check(event, event.getPlayer(), at(event.getBlock()), Trust.BUILD);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        check(event, event.getPlayer(), at(event.getBlock()), Trust.BUILD);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBucketEntity(PlayerBucketEntityEvent event) {
        // Scooping a mob into a bucket is checked at the mob's location with CONTAINERS, the same
        // level used for hitting animals.
        check(event, event.getPlayer(), at(event.getEntity().getLocation()), Trust.CONTAINERS);
    }

    /**
     * No ignoreCancelled here; instead the handler bails out when block use is already denied,
     * leaving other item use untouched.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        if (block == null || event.useInteractedBlock() == Event.Result.DENY) {
            return;
        }
        // Spawn eggs are handled before the normal right-click rules, because the egg spawns a mob
        // rather than using the block.
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && spawnEgg(event.getItem())) {
            // The mob appears on the clicked face, so both blocks are checked.
            Player player = event.getPlayer();
            if (denied(player, at(block), Trust.BUILD) || denied(player, at(block.getRelative(event.getBlockFace())), Trust.BUILD)) {
                // Both item and block use are denied so neither the egg nor the block's own action
                // goes through.
                event.setUseItemInHand(Event.Result.DENY);
                event.setUseInteractedBlock(Event.Result.DENY);
                return;
            }
        }
        Trust needed;
        if (event.getAction() == Action.PHYSICAL) {
            Material type = block.getType();
            // Stepping on pressure plates or tripwire needs only ACCESS; every other physical
            // trigger, such as trampling, needs BUILD.
            needed = Tag.PRESSURE_PLATES.isTagged(type) || type == Material.TRIPWIRE ? Trust.ACCESS : Trust.BUILD;
        } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            needed = needed(block);
        } else {
            // Left clicks and air clicks are not judged here; breaking is covered by onBreak.
            return;
        }
        if (needed != null && denied(event.getPlayer(), at(block), needed)) {
            event.setUseInteractedBlock(Event.Result.DENY);
            // Physical actions are also cancelled outright, on top of denying the block use.
            if (event.getAction() == Action.PHYSICAL) {
                event.setCancelled(true);
            }
        }
    }

    static boolean spawnEgg(ItemStack item) {
        // Matches on the material name's suffix, so every spawn egg type counts without listing
        // them.
        return item != null && item.getType().name().endsWith("_SPAWN_EGG");
    }

    /** What a right-click costs inside a foreign claim; {@code null} means anyone may. */
    static Trust needed(Block block) {
        // Order matters: the free stations win first, then doors and switches, then containers,
        // then any other interactable block.
        Material type = block.getType();
        if (FREE.contains(type)) {
            return null;
        }
        if (Tag.DOORS.isTagged(type) || Tag.TRAPDOORS.isTagged(type) || Tag.FENCE_GATES.isTagged(type)
                || Tag.BUTTONS.isTagged(type) || Tag.BEDS.isTagged(type)
                || type == Material.LEVER || type == Material.BELL) {
            return Trust.ACCESS;
        }
        // getState(false) inspects the block without taking a snapshot; any inventory holder, such
        // as a chest or barrel, costs CONTAINERS.
        if (block.getState(false) instanceof InventoryHolder) {
            return Trust.CONTAINERS;
        }
        // Other interactable blocks, such as repeaters, need BUILD; non-interactable ones like
        // plain stone return null and are never checked.
        return type.asBlockType().isInteractable() ? Trust.BUILD : null;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        Entity entity = event.getRightClicked();
        // Players are skipped as well, so right-clicking a player is never restricted here.
        if (entity instanceof Player || entity instanceof ArmorStand) {
            // armour stands belong to PlayerArmorStandManipulateEvent
        } else {
            // Hanging entities need BUILD, merchants and vehicles without an inventory need
            // ACCESS. Chest minecarts and everything else, such as animals, fall through to
            // CONTAINERS.
            Trust needed = entity instanceof Hanging ? Trust.BUILD
                    : entity instanceof Merchant ? Trust.ACCESS
                    : entity instanceof Vehicle && !(entity instanceof InventoryHolder) ? Trust.ACCESS
                    : Trust.CONTAINERS;
            check(event, event.getPlayer(), at(entity.getLocation()), needed);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onArmorStand(PlayerArmorStandManipulateEvent event) {
        // Any armour stand manipulation needs BUILD at the stand's location.
        check(event, event.getPlayer(), at(event.getRightClicked().getLocation()), Trust.BUILD);
    }

    // --- people, animals and things ---

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        Entity victim = event.getEntity();
        if (victim instanceof Player target) {
            // Arrows and other projectiles count as their shooter's hit; self-damage is excluded
            // so a player can never be stopped from hurting themselves.
            Player attacker = player(event.getDamager());
            if (attacker != null && !attacker.equals(target) && noPvp(attacker, target)) {
                event.setCancelled(true);
            }
        } else if (victim instanceof Enemy) {
            // Hostile mobs may be fought anywhere.
        } else {
            // Non-hostile, non-player victims are protected only from players, including their
            // projectiles; mob-on-animal damage is never touched.
            Player attacker = player(event.getDamager());
            if (attacker != null) {
                check(event, attacker, at(victim.getLocation()),
                        victim instanceof ArmorStand || victim instanceof Hanging ? Trust.BUILD : Trust.CONTAINERS);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onVehicleDamage(VehicleDamageEvent event) {
        // The attacker can be null for environmental damage, so it is checked before resolving the
        // responsible player.
        Player attacker = event.getAttacker() == null ? null : player(event.getAttacker());
        if (attacker != null) {
            check(event, attacker, at(event.getVehicle().getLocation()), Trust.BUILD);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onHangingBreak(HangingBreakEvent event) {
        // Hangings outside any claim are never protected.
        Region region = at(event.getEntity().getLocation());
        if (region == null) {
            return;
        }
        // A player remover is judged on BUILD alone and the handler returns, so the explosion and
        // entity rules below never override that result.
        if (event instanceof HangingBreakByEntityEvent byEntity && byEntity.getRemover() != null) {
            Player remover = player(byEntity.getRemover());
            if (remover != null) {
                check(event, remover, region, Trust.BUILD);
                return;
            }
        }
        // Explosions only break hangings where the EXPLOSIONS flag is on; other causes, such as
        // physics or obstruction, are left alone.
        if ((event.getCause() == HangingBreakEvent.RemoveCause.EXPLOSION && !claims.flag(region, Flag.EXPLOSIONS))
                || event.getCause() == HangingBreakEvent.RemoveCause.ENTITY) {
            // Entities without a player behind them never break hangings inside a claim.
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onHangingPlace(HangingPlaceEvent event) {
        if (event.getPlayer() != null) {
            // The hanging occupies the block in front of the clicked face, so that block's region
            // is checked, not the supporting block.
            check(event, event.getPlayer(), at(event.getBlock().getRelative(event.getBlockFace())), Trust.BUILD);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEntityPlace(EntityPlaceEvent event) {
        if (event.getPlayer() != null) {
            // Placing entities such as boats or minecarts is checked where the entity appears;
            // placements without a player pass.
            check(event, event.getPlayer(), at(event.getEntity().getLocation()), Trust.BUILD);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSign(SignChangeEvent event) {
        // Editing sign text needs BUILD on the sign block.
        check(event, event.getPlayer(), at(event.getBlock()), Trust.BUILD);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onFertilize(BlockFertilizeEvent event) {
        // Only the player's own fertilizing is checked against the clicked block, at BUILD;
        // dispensers fertilizing have no player.
        if (event.getPlayer() != null) {
            check(event, event.getPlayer(), at(event.getBlock()), Trust.BUILD);
        }
        // Growth may not spill into claims the source cannot reach.
        keepOut(at(event.getBlock()), event.getBlocks());
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPearl(ProjectileHitEvent event) {
        // Treated as a teleport; a denied pearl is removed.
        if (event.getEntity() instanceof EnderPearl pearl && pearl.getShooter() instanceof Player thrower
                && denied(thrower, at(pearl.getLocation()), Trust.ACCESS, "w-claims.denied.teleport")) {
            event.setCancelled(true);
            // The pearl entity is removed as well as the hit cancelled, so no teleport follows
            // from it.
            pearl.remove();
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        PlayerTeleportEvent.TeleportCause cause = event.getCause();
        // Only pearl and consumable-effect teleports are judged, by the destination; commands and
        // portals pass untouched.
        if ((cause == PlayerTeleportEvent.TeleportCause.ENDER_PEARL
                || cause == PlayerTeleportEvent.TeleportCause.CONSUMABLE_EFFECT)
                && denied(event.getPlayer(), at(event.getTo()), Trust.ACCESS, "w-claims.denied.teleport")) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSplash(PotionSplashEvent event) {
        // Null when the potion came from a dispenser or mob; such splashes shield nobody, as
        // shielded returns false.
        Player thrower = player(event.getPotion());
        // Computed once per splash: true only if some affected entity is a player and at least one
        // effect is harmful, so healing potions on players are never blocked.
        boolean harmful = event.getAffectedEntities().stream().anyMatch(entity -> entity instanceof Player) && harmful(event.getPotion().getEffects());
        for (LivingEntity target : event.getAffectedEntities()) {
            // Shielded targets are hit with zero intensity.
            if (shielded(thrower, target, harmful)) {
                // Zero intensity keeps the target in the splash but applies nothing to it; other
                // targets are unaffected.
                event.setIntensity(target, 0.0);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onCloud(AreaEffectCloudApplyEvent event) {
        // Clouds from non-player sources get a null thrower and therefore shield nobody.
        Player thrower = event.getEntity().getSource() instanceof Player source ? source : null;
        boolean harmful = event.getAffectedEntities().stream().anyMatch(entity -> entity instanceof Player) && harmful(effects(event.getEntity()));
        // Unlike splashes, clouds drop shielded targets from the affected list entirely.
        event.getAffectedEntities().removeIf(target -> shielded(thrower, target, harmful));
    }

    private static List<PotionEffect> effects(AreaEffectCloud cloud) {
        // Custom effects are copied into a new list so base potion effects can be appended without
        // touching the cloud's own list.
        List<PotionEffect> effects = new ArrayList<>(cloud.getCustomEffects());
        if (cloud.getBasePotionType() != null) {
            effects.addAll(cloud.getBasePotionType().getPotionEffects());
        }
        return effects;
    }

    private static boolean harmful(Collection<PotionEffect> effects) {
        // One harmful effect is enough; a potion mixing healing and poison counts as harmful.
        return effects.stream().anyMatch(effect -> effect.getType().getEffectCategory() == PotionEffectType.Category.HARMFUL);
    }

    private boolean shielded(Player thrower, LivingEntity target, boolean harmful) {
        // Hostile mobs are never shielded, and without a responsible player nothing is.
        if (thrower == null || target instanceof Enemy) {
            return false;
        }
        if (target instanceof Player other) {
            // Players are shielded only from harmful effects thrown by someone else where noPvp
            // forbids combat.
            return harmful && !other.equals(thrower) && noPvp(thrower, other);
        }
        // Non-player targets need CONTAINERS, harmful or not. Example: a player without trust
        // splashes healing on a claimed cow, and the cow gets zero intensity.
        return denied(thrower, at(target.getLocation()), Trust.CONTAINERS);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onCauldron(CauldronLevelChangeEvent event) {
        // Only player-caused level changes are checked; rain, dripstone and other changes pass.
        if (event.getEntity() instanceof Player player) {
            check(event, player, at(event.getBlock()), Trust.BUILD);
        }
    }

    // --- entities acting on blocks ---

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onChangeBlock(EntityChangeBlockEvent event) {
        // Entity block changes outside claims are never restricted.
        Region region = at(event.getBlock());
        if (region == null) {
            return;
        }
        Entity entity = event.getEntity();
        Player player = player(entity);
        if (player != null) {
            // Covers the player directly and arrows they shot.
            check(event, player, region, Trust.BUILD);
        } else if (GRIEFERS.contains(event.getEntityType()) || entity instanceof Projectile) {
            // Listed griefer mobs and projectiles without a player shooter can never change
            // claimed blocks, whatever the flags.
            event.setCancelled(true);
        } else if (entity instanceof FallingBlock && event.getTo() != Material.AIR) {
            // A falling block may only land in the claim it started in.
            Location origin = entity.getOrigin();
            if (origin == null || !region.equals(claims.regionAt(origin).orElse(null))) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEntityInteract(EntityInteractEvent event) {
        Block block = event.getBlock();
        Region region = at(block);
        if (region == null) {
            return;
        }
        Player player = player(event.getEntity());
        if (player != null) {
            // A projectile shot by a player triggering a block needs ACCESS, like stepping on a
            // plate.
            check(event, player, region, Trust.ACCESS);
        } else if (block.getType() == Material.FARMLAND || block.getType() == Material.TURTLE_EGG) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent event) {
        SpawnReason reason = event.getSpawnReason();
        // Only natural, patrol and reinforcement spawns of hostile mobs are blocked; spawners,
        // eggs and breeding are left alone.
        if (event.getEntity() instanceof Enemy
                && (reason == SpawnReason.NATURAL || reason == SpawnReason.PATROL || reason == SpawnReason.REINFORCEMENTS)) {
            Region region = at(event.getLocation());
            if (region != null && !claims.flag(region, Flag.MOBS)) {
                event.setCancelled(true);
            }
        }
    }

    // --- explosions ---

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Entity explosions are judged from the exploding entity's location.
        keepBlocks(at(event.getLocation()), event.blockList());
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        keepBlocks(at(event.getBlock()), event.blockList());
    }

    /**
     * Blocks outside any claim always stay in the list. Example: TNT in unclaimed land next to a
     * claim gives from = null, so every claimed block is removed; TNT inside a claim with
     * EXPLOSIONS on keeps that claim's blocks.
     */
    private void keepBlocks(Region from, List<Block> blocks) {
        blocks.removeIf(b -> {
            Region to = at(b);
            return to != null && (!reaches(from, to) || !claims.flag(to, Flag.EXPLOSIONS));
        });
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onExplosionDamage(EntityDamageEvent event) {
        // Bukkit delivers damage-by-entity events to this handler too, so onDamage may already
        // have judged the same hit.
        EntityDamageEvent.DamageCause cause = event.getCause();
        if ((cause == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION || cause == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION)
                && !(event.getEntity() instanceof Player) && !(event.getEntity() instanceof Enemy)) {
            // Players and hostile mobs are not shielded from explosions.
            Region region = at(event.getEntity().getLocation());
            // Non-hostile entities inside a claim take no explosion damage unless its EXPLOSIONS
            // flag is on.
            if (region != null && !claims.flag(region, Flag.EXPLOSIONS)) {
                event.setCancelled(true);
            }
        }
    }

    // --- fire and flow ---

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        Region region = at(event.getBlock());
        // Parsed as !fire || (igniting != null && !reaches): a claim with FIRE off never burns,
        // and fire from a region that cannot reach this one never burns it either.
        if (region != null && (!claims.flag(region, Flag.FIRE)
                || event.getIgnitingBlock() != null && !reaches(at(event.getIgnitingBlock()), region))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent event) {
        Region region = at(event.getBlock());
        if (region == null) {
            return;
        }
        // The player is taken from the event first, then from the igniting entity, such as an
        // arrow's shooter.
        Player player = event.getPlayer() != null ? event.getPlayer()
                : event.getIgnitingEntity() == null ? null : player(event.getIgnitingEntity());
        if (player != null) {
            check(event, player, region, Trust.BUILD);
        } else if (event.getIgnitingBlock() == null ? !claims.flag(region, Flag.FIRE) : !reaches(at(event.getIgnitingBlock()), region)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSpread(BlockSpreadEvent event) {
        // Covers grass, fire and other spreading; spreading out of a claim into unclaimed land is
        // allowed since reaches accepts a null target.
        if (crosses(event.getSource(), event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onGrow(StructureGrowEvent event) {
        // Tree or mushroom growth keeps only the blocks its origin may reach; a sapling in
        // unclaimed land loses the parts that would grow into a claim.
        keepOut(at(event.getLocation()), event.getBlocks());
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPortal(PortalCreateEvent event) {
        // End platforms are never blocked.
        if (event.getReason() == PortalCreateEvent.CreateReason.END_PLATFORM) {
            return;
        }
        Player player = event.getEntity() instanceof Player p ? p : null;
        // Portals lit by fire without a known player are allowed; other player-less portal
        // creation is judged per block below.
        if (player == null && event.getReason() == PortalCreateEvent.CreateReason.FIRE) {
            return;
        }
        for (BlockState state : event.getBlocks()) {
            Region region = at(state);
            // Without a player, touching any claimed block cancels the portal; with one, BUILD is
            // needed in each claimed region. Returning at the first hit means at most one warning.
            if (region != null && (player == null || denied(player, region, Trust.BUILD))) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onFlow(BlockFromToEvent event) {
        // Liquid flowing from one block to the next is stopped when it would enter a region the
        // source cannot reach.
        if (crosses(event.getBlock(), event.getToBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        if (pistonCrosses(event.getBlock(), event.getBlocks(), event.getDirection())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        if (pistonCrosses(event.getBlock(), event.getBlocks(), event.getDirection())) {
            event.setCancelled(true);
        }
    }

    /**
     * Every check starts from the piston's own block. Example: a piston in unclaimed land pushing
     * a row whose front neighbour lies in a claim crosses and is cancelled; a piston inside a
     * claim pushing into unclaimed land is allowed.
     */
    private boolean pistonCrosses(Block piston, List<Block> moved, BlockFace direction) {
        // The piston head's own target block is checked first, even when nothing is moved.
        if (crosses(piston, piston.getRelative(direction))) {
            return true;
        }
        for (Block b : moved) {
            // Each moved block and its neighbours along the push direction must stay reachable.
            if (crosses(piston, b) || crosses(piston, b.getRelative(direction))
                    || crosses(piston, b.getRelative(direction.getOppositeFace()))) {
                return true;
            }
        }
        return false;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDispense(BlockDispenseEvent event) {
        Block dispenser = event.getBlock();
        // Non-directional dispensing blocks are skipped; otherwise the block in front of the
        // facing direction must be reachable from the dispenser.
        if (dispenser.getBlockData() instanceof Directional facing
                && crosses(dispenser, dispenser.getRelative(facing.getFacing()))) {
            event.setCancelled(true);
        }
    }

    // --- bookkeeping ---

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Quit is not cancellable, so this handler needs no priority; removing the entry keeps the
        // map limited to players still online.
        lastWarned.remove(event.getPlayer().getUniqueId());
    }
}
