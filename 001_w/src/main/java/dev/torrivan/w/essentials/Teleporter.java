package dev.torrivan.w.essentials;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.translation.Argument;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.Plugin;

/**
 * The safe-teleport core: back-location recording, warmups that cancel on
 * movement or damage, safe random-teleport, per-player command
 * cooldowns, first-join/respawn redirection to spawn, and the chat format.
 */
final class Teleporter implements Listener {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private final Plugin host;
    private final Supplier<EssentialsConfig> config;
    private final EssentialsStore store;
    private final LongSupplier nanos;
    private final Feedback say;

    /** A warmup in progress: the block it started on (movement cancels). */
    private static final class PendingWarmup {
        final int bx, by, bz;

        PendingWarmup(Location start) {
            this.bx = start.getBlockX();
            this.by = start.getBlockY();
            this.bz = start.getBlockZ();
        }
    }

    /** Most recent location recorded for each player. */
    private final Map<UUID, EssentialsStore.SavedLoc> backHistory = new ConcurrentHashMap<>();

    /** Command cooldowns: "uuid:bucket" -> nano deadline. */
    private final Map<String, Long> cooldowns = new ConcurrentHashMap<>();

    private final Map<UUID, PendingWarmup> warmups = new ConcurrentHashMap<>();

    /** Players with a random-teleport search in progress. */
    private final Set<UUID> rtpInFlight = ConcurrentHashMap.newKeySet();

    /**
     * The actual asynchronous teleport; defaults to {@link Entity#teleportAsync}
     * and can be replaced.
     */
    BiFunction<Player, Location, CompletableFuture<Boolean>> teleportFn = Entity::teleportAsync;

    Teleporter(Plugin host, Supplier<EssentialsConfig> config,
               EssentialsStore store, LongSupplier nanos, Feedback say) {
        this.host = host;
        this.config = config;
        this.store = store;
        this.nanos = nanos;
        this.say = say;
    }

    // -- cooldowns ------------------------------------------------------------

    /**
     * Seconds left on a command cooldown without charging one (0 = ready).
     * Admins bypass; the remainder rounds up so "1.2s left" reads as 2.
     */
    long remainingCooldown(Player player, String bucket, int seconds) {
        // Zero or negative seconds means the bucket has no cooldown at all.
        if (seconds <= 0 || player.hasPermission("w.essentials.admin")) {
            return 0;
        }
        // The key is "uuid:bucket", so each player has an independent deadline per bucket.
        Long until = cooldowns.get(player.getUniqueId() + ":" + bucket);
        if (until == null) {
            return 0;
        }
        long rem = until - nanos.getAsLong();
        if (rem <= 0) {
            return 0;
        }
        // Adding one second minus one nanosecond before truncating rounds up: 1.2 s left gives
        // 2.199999999 s, so 2. Exactly 1.0 s left gives 1.999999999 s, so 1.
        return TimeUnit.NANOSECONDS.toSeconds(rem + TimeUnit.SECONDS.toNanos(1) - 1);
    }

    /** Starts (or restarts) the cooldown clock for {@code bucket}. */
    void chargeCooldown(Player player, String bucket, int seconds) {
        if (seconds <= 0 || player.hasPermission("w.essentials.admin")) {
            return;
        }
        // This overwrites any earlier deadline, so charging again restarts the full period.
        cooldowns.put(player.getUniqueId() + ":" + bucket,
                nanos.getAsLong() + TimeUnit.SECONDS.toNanos(seconds));
    }

    /** Reads the cooldown and, if ready, starts it (used by /tpa). */
    long checkCooldown(Player player, String bucket, int seconds) {
        long rem = remainingCooldown(player, bucket, seconds);
        if (rem > 0) {
            return rem;
        }
        chargeCooldown(player, bucket, seconds);
        return 0;
    }

    // -- back -----------------------------------------------------------------

    /** Records {@code player}'s current location as their {@code /back} target. */
    void rememberBack(Player player) {
        if (player.getWorld() != null) {
            backHistory.put(player.getUniqueId(), EssentialsStore.SavedLoc.of(player.getLocation()));
        }
    }

    Optional<EssentialsStore.SavedLoc> lastLocation(UUID player) {
        return Optional.ofNullable(backHistory.get(player));
    }

    // -- teleports ------------------------------------------------------------

    /** Teleports immediately, recording the player's location as their back point. */
    CompletableFuture<Boolean> teleport(Player player, Location target) {
        rememberBack(player);
        return teleportFn.apply(player, target);
    }

    /**
     * Teleports after a movement-cancelled warmup. A warmup of 0 seconds (or a
     * caller with the admin bypass) teleports immediately.
     *
     * @param onCompleteMessage message sent to the player once they arrive
     *        ({@code null} for none)
     */
    void teleportWithWarmup(Player player, Location target, int warmupSeconds, Component onCompleteMessage) {
        UUID id = player.getUniqueId();
        // This silently drops any earlier warmup. Its scheduled steps then fail the identity check
        // in countdown and stop.
        cancelWarmup(id, false); // one warmup at a time
        if (warmupSeconds <= 0 || player.hasPermission("w.essentials.admin")) {
            arrive(player, target, onCompleteMessage);
            return;
        }
        // Only the start block is stored, so the movement check compares whole blocks.
        PendingWarmup pending = new PendingWarmup(player.getLocation());
        warmups.put(id, pending);
        countdown(player, pending, warmupSeconds, target, onCompleteMessage);
    }

    /** One step of the warmup countdown — player-owned, looping. */
    private void countdown(Player player, PendingWarmup pending, int left,
                           Location target, Component onCompleteMessage) {
        UUID id = player.getUniqueId();
        // An identity check, not a key check. A cancelled warmup, or one replaced by a newer
        // warmup, ends its own chain here without touching the new one.
        if (warmups.get(id) != pending) {
            return; // cancelled
        }
        if (left == 0) {
            // This is a conditional remove, so a newer warmup stored under the same id is never
            // removed by an older chain.
            warmups.remove(id, pending);
            player.sendActionBar(Component.empty());
            arrive(player, target, onCompleteMessage);
            return;
        }
        player.sendActionBar(Component.translatable("w-essentials.warmup.countdown",
                Argument.numeric("seconds", left)));
        say.sounds().play(player, "countdown");
        // Each step is 20 ticks, one second, so a 5-second warmup shows 5..1 and then arrives. The
        // retired callback clears the entry if the player entity is removed before the step runs.
        player.getScheduler().runDelayed(host, t -> countdown(player, pending, left - 1, target, onCompleteMessage),
                () -> warmups.remove(id, pending), 20L);
    }

    /** Teleports, then plays the arrival sound/message if it succeeded. */
    private void arrive(Player player, Location target, Component onCompleteMessage) {
        teleport(player, target).thenAccept(ok -> {
            // Both false and null count as failure: no sound and no message.
            if (!Boolean.TRUE.equals(ok)) {
                return;
            }
            say.sounds().play(player, "teleport");
            if (onCompleteMessage != null) {
                player.sendMessage(onCompleteMessage);
            }
        });
    }

    boolean hasPendingWarmup(UUID player) {
        return warmups.containsKey(player);
    }

    /** Cancels a running warmup; {@code notify} shows the cancellation message. */
    void cancelWarmup(UUID player, boolean notify) {
        // Removing first means a warmup is only cancelled once, and the message shows only if one
        // was actually running.
        PendingWarmup pending = warmups.remove(player);
        if (pending != null && notify) {
            Player p = host.getServer().getPlayer(player);
            if (p != null) {
                p.sendActionBar(Component.empty());
                say.send(p, Component.translatable("w-essentials.warmup.cancelled"), "cancel");
            }
        }
    }

    // -- safe random-teleport ---------------------------------------------------

    /**
     * Finds and teleports to a random, safe surface location within the
     * configured ring. Candidates are generated with {@link ThreadLocalRandom}
     * and tried one at a time; each candidate's chunk is loaded
     * asynchronously and the surface check runs on the chunk's owning
     * region thread.
     */
    void randomTeleport(Player player) {
        UUID id = player.getUniqueId();
        // add() fails if a search is already running, so each player has at most one search. Every
        // exit path below must remove the id.
        if (!rtpInFlight.add(id)) {
            say.no(player, Component.translatable("w-essentials.rtp.already-searching"));
            return;
        }
        EssentialsConfig.Rtp rtp = config.get().rtp();
        World world = player.getWorld();
        Location origin = world.getSpawnLocation();
        WorldBorder border = world.getWorldBorder();
        // The outer radius stays inside the border with a 32-block margin, but never below 64. A
        // border of size 1000 gives max(64, 468) = 468, capped by maxRadius.
        double maxHalf = Math.min(rtp.maxRadius(), Math.max(64, border.getSize() / 2 - 32));
        // The inner radius is kept at least 16 below the outer one. With an outer radius of 468,
        // min is at most 452, and it is never negative.
        double min = Math.min(rtp.minRadius(), Math.max(0, maxHalf - 16));
        player.sendMessage(Component.translatable("w-essentials.rtp.searching"));
        tryRtpAttempt(player, world, origin.getX(), origin.getZ(), min, maxHalf, rtp.maxAttempts());
    }

    /** One RTP candidate: pick a point in the ring, load its chunk, check the surface. */
    private void tryRtpAttempt(Player player, World world, double ox, double oz,
                               double minR, double maxR, int attemptsLeft) {
        UUID id = player.getUniqueId();
        if (!player.isOnline()) {
            rtpInFlight.remove(id);
            return;
        }
        if (attemptsLeft <= 0) {
            rtpInFlight.remove(id);
            say.no(player, Component.translatable("w-essentials.rtp.failed"));
            return;
        }
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        double angle = rng.nextDouble(0, Math.PI * 2);
        // sqrt keeps the distribution uniform over the ring's area
        double dist = Math.sqrt(rng.nextDouble(minR * minR, Math.max(minR * minR + 1, maxR * maxR)));
        // floor, not a plain cast, so negative coordinates round down: -0.5 gives -1, not 0.
        int x = (int) Math.floor(ox + Math.cos(angle) * dist);
        int z = (int) Math.floor(oz + Math.sin(angle) * dist);
        // The arithmetic shift floors too, so block -1 falls in chunk -1.
        world.getChunkAtAsync(x >> 4, z >> 4).whenComplete((chunk, err) -> {
            // A chunk that fails to load still uses up an attempt, so the search always ends after
            // maxAttempts candidates.
            if (err != null || chunk == null || !player.isOnline()) {
                // Treat an unloadable candidate as a miss and keep searching.
                tryRtpAttempt(player, world, ox, oz, minR, maxR, attemptsLeft - 1);
                return;
            }
            // Block reads are only safe on the region owning the chunk.
            host.getServer().getRegionScheduler().run(host, new Location(world, x + 0.5, world.getMinHeight(), z + 0.5),
                    task -> {
                        Integer safeY = findSafeY(world, x, z);
                        if (safeY == null) {
                            tryRtpAttempt(player, world, ox, oz, minR, maxR, attemptsLeft - 1);
                            return;
                        }
                        // The slot is freed as soon as a spot is found, before the warmup starts.
                        rtpInFlight.remove(id);
                        EssentialsConfig.Rtp rtpCfg = config.get().rtp();
                        // The cooldown is charged only on success. Failed or abandoned searches
                        // cost nothing.
                        chargeCooldown(player, "rtp", rtpCfg.cooldownSeconds());
                        // Centred on the block, standing one above the ground block. The yaw is
                        // kept and the pitch is levelled.
                        Location dest = new Location(world, x + 0.5, safeY + 1.0, z + 0.5,
                                player.getLocation().getYaw(), 0);
                        teleportWithWarmup(player, dest, rtpCfg.warmupSeconds(),
                                Component.translatable("w-essentials.rtp.done",
                                        Argument.numeric("x", x), Argument.numeric("y", safeY + 1),
                                        Argument.numeric("z", z)));
                    });
        });
    }

    /**
     * A safe landing Y at ({@code x,z}), or {@code null} if the column is
     * unsafe there. Reads blocks, so this must only run on the region
     * owning the chunk.
     */
    static Integer findSafeY(World world, int x, int z) {
        if (world.getEnvironment() == World.Environment.NETHER) {
            // Scan downward below the roof for a safe floor.
            for (int y = 120; y >= 32; y--) {
                if (isSafeLanding(world.getBlockAt(x, y, z), world.getBlockAt(x, y + 1, z),
                        world.getBlockAt(x, y + 2, z))) {
                    return y;
                }
            }
            return null;
        }
        int y = world.getHighestBlockYAt(x, z);
        // In the End, a height at or near the world minimum means the column has no ground.
        if (world.getEnvironment() == World.Environment.THE_END && y <= world.getMinHeight() + 5) {
            return null; // a void column
        }
        // y is the ground, y + 1 the feet and y + 2 the head.
        return isSafeLanding(world.getBlockAt(x, y, z), world.getBlockAt(x, y + 1, z), world.getBlockAt(x, y + 2, z))
                ? y : null;
    }

    /** Solid, non-hazard floor under space the player's body can stand in. */
    static boolean isSafeLanding(Block ground, Block feet, Block head) {
        Material g = ground.getType();
        // Bedrock is never accepted as ground.
        if (!g.isSolid() || g == Material.BEDROCK) {
            return false;
        }
        if (g == Material.LAVA || g == Material.MAGMA_BLOCK || g == Material.CACTUS
                || g == Material.CAMPFIRE || g == Material.SOUL_CAMPFIRE
                || g == Material.SWEET_BERRY_BUSH || g == Material.POWDER_SNOW
                || g == Material.FIRE || g == Material.SOUL_FIRE) {
            return false;
        }
        return openSpace(feet) && openSpace(head);
    }

    private static boolean openSpace(Block b) {
        Material m = b.getType();
        // Passable non-solid blocks such as plants count as open. Water, lava and fire never do,
        // even though they are not solid.
        return (m.isAir() || !m.isSolid())
                && m != Material.WATER && m != Material.LAVA
                && m != Material.FIRE && m != Material.SOUL_FIRE;
    }

    // -- events ----------------------------------------------------------------

    /** Walking (not looking) off the start block cancels the warmup. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    void onMove(PlayerMoveEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        PendingWarmup pending = warmups.get(id);
        if (pending == null || event.getTo() == null) {
            return;
        }
        // Only a change of block cancels. Turning the head, or small steps within the block, do
        // not.
        if (event.getTo().getBlockX() != pending.bx || event.getTo().getBlockY() != pending.by
                || event.getTo().getBlockZ() != pending.bz) {
            cancelWarmup(id, true);
        }
    }

    /**
     * MONITOR with ignoreCancelled reacts only to damage that actually happened. Any cause cancels
     * the warmup.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player p) {
            cancelWarmup(p.getUniqueId(), true);
        }
    }

    @EventHandler
    void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // This cancels quietly. Removing the id also lets a later search start, and the running
        // one stops at its next online check.
        cancelWarmup(id, false);
        rtpInFlight.remove(id);
    }

    /** Deaths are remembered as a back point when configured. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    void onDeath(PlayerDeathEvent event) {
        cancelWarmup(event.getPlayer().getUniqueId(), false);
        if (config.get().back().enabled() && config.get().back().saveOnDeath()) {
            rememberBack(event.getPlayer());
        }
    }

    /** Brand-new players land on the saved spawn point. */
    @EventHandler
    void onJoin(PlayerJoinEvent event) {
        EssentialsConfig.Spawn spawnCfg = config.get().spawn();
        if (!spawnCfg.enabled() || !spawnCfg.teleportOnFirstJoin() || event.getPlayer().hasPlayedBefore()) {
            return;
        }
        // This calls teleportFn directly rather than teleport(), so no back point is recorded for
        // the join spot.
        store.spawn().flatMap(EssentialsStore.SavedLoc::resolve)
                .ifPresent(loc -> teleportFn.apply(event.getPlayer(), loc));
    }

    /** Bed/anchor respawns keep priority; everyone else returns to spawn. */
    @EventHandler
    void onRespawn(PlayerRespawnEvent event) {
        EssentialsConfig.Spawn spawnCfg = config.get().spawn();
        if (!spawnCfg.enabled() || !spawnCfg.teleportOnRespawn()
                || event.isBedSpawn() || event.isAnchorSpawn()) {
            return;
        }
        // This only changes where the respawn happens. No separate teleport or back point is
        // involved.
        store.spawn().flatMap(EssentialsStore.SavedLoc::resolve).ifPresent(event::setRespawnLocation);
    }

    /** Renders chat through the configured MiniMessage format. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    void onChat(AsyncChatEvent event) {
        EssentialsConfig.Chat chatCfg = config.get().chat();
        if (!chatCfg.enabled()) {
            return;
        }
        // The format is read once per event and rendered for each viewer with their own display
        // name and message.
        event.renderer((source, sourceDisplayName, message, viewer) ->
                MM.deserialize(chatCfg.format(),
                        Placeholder.component("player", sourceDisplayName),
                        Placeholder.component("message", message)));
    }
}
