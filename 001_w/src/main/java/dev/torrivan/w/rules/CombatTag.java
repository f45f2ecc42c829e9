package dev.torrivan.w.rules;

import dev.torrivan.w.api.JournalEvent;
import dev.torrivan.w.api.JournalService;
import dev.torrivan.w.api.SoundService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.translation.Argument;
import net.kyori.adventure.translation.GlobalTranslator;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Combat tagging: while tagged, a player can be barred from commands, ender pearls,
 * elytra and chorus fruit, and logging out may kill them.
 */
final class CombatTag implements Listener {

    static final String BYPASS_PERMISSION = "w.rules.combat.bypass";

    /** May be {@code null}; then no display task is scheduled. */
    private final Plugin host;

    private final Supplier<RulesConfig> config;
    private final JournalService journal;

    /** Nanotime the tag runs out at, per participant. */
    private final Map<UUID, Long> taggedUntil = new ConcurrentHashMap<>();

    /** Who last hit this player. */
    private final Map<UUID, UUID> lastAttackers = new ConcurrentHashMap<>();

    /**
     * A ticking bar per fighter; the per-second rendering lives where the per-second clock
     * lives, in {@link #step} (which is also the boss bar's only means of hiding: a bar
     * nobody refreshes does not expire, it lingers).
     */
    private final Map<UUID, Display> displays = new ConcurrentHashMap<>();

    /** Set by {@link #disable}; stops tagging and display updates. */
    private volatile boolean shuttingDown;

    private final SoundService sounds;

    /**
     * nanos is the clock for every deadline; it is only compared and subtracted, so its origin
     * does not matter.
     */
    CombatTag(Plugin host, Supplier<RulesConfig> config, JournalService journal, LongSupplier nanos, SoundService sounds) {
        this.sounds = sounds;
        this.host = host;
        this.config = config;
        this.journal = journal;
        this.nanos = nanos;
    }

    /** Called on disable; the queued one-second tasks find [shuttingDown] and stop. */
    void disable() {
        shuttingDown = true;
        taggedUntil.clear();
        lastAttackers.clear();
        displays.values().forEach(CombatTag::hide);
        displays.clear();
    }

    private final LongSupplier nanos;

    // --- state -------------------------------------------------------------------

    /** Tag (or re-tag). {@code opponent} is recorded as the player's last attacker. */
    void tag(Player player, UUID opponent) {
        RulesConfig.CombatTag cfg = config.get().combatTag();
        if (!cfg.enabled() || shuttingDown) return;
        // Bypass holders are never tagged, so every inCombat check is false for them.
        if (player.hasPermission(BYPASS_PERMISSION)) return;
        UUID id = player.getUniqueId();
        long now = nanos.getAsLong();
        // Read before the put so the start sound and message mark only a new fight. inCombat also
        // drops an expired entry.
        boolean fresh = !inCombat(id);
        // A re-tag replaces the deadline rather than extending it. With a 15 s duration, a hit at
        // 10 s left resets it to 15 s.
        taggedUntil.put(id, now + TimeUnit.SECONDS.toNanos(cfg.durationSeconds()));
        // A null opponent or a self-hit keeps the previous attacker.
        if (opponent != null && !opponent.equals(id)) lastAttackers.put(id, opponent);

        if (fresh) sounds.play(player, "combat-start");
        if (cfg.bossBar() || cfg.actionBar()) {
            // The very first hit starts the clock; every later one only resets [taggedUntil],
            // which the running step reads when it wakes.  One task per fighter for the
            // whole fight, not one per hit.
            Display display = displays.get(id);
            boolean start = display == null;
            if (start) displays.put(id, display = new Display(player));
            // Shown at once with the full duration, so the bar appears on the hit, not a second
            // later.
            show(display, cfg, cfg.durationSeconds());
            if (start) step(id, display);
        } else if (fresh) {
            player.sendMessage(Component.translatable("w-rules.combat.started",
                    Argument.numeric("seconds", cfg.durationSeconds())));
        }
    }

    private static void show(Display display, RulesConfig.CombatTag cfg, long seconds) {
        Player player = display.player;
        if (cfg.bossBar()) {
            Component name = GlobalTranslator.render(
                    Component.translatable("w-rules.combat.bar", Argument.numeric("seconds", seconds)),
                    player.locale());
            // The bar empties as the tag runs out.
            float progress = Math.clamp((float) seconds / cfg.durationSeconds(), 0f, 1f);
            BossBar bar = display.bar;
            if (bar == null) {
                display.bar = BossBar.bossBar(name, progress, BossBar.Color.RED, BossBar.Overlay.PROGRESS);
                player.showBossBar(display.bar);
            } else {
                bar.name(name);
                bar.progress(progress);
            }
        } else {
            // Boss bar turned off by a reload: an existing bar is taken down.
            hide(display);
        }
        if (cfg.actionBar()) {
            player.sendActionBar(Component.translatable("w-rules.combat.tagged",
                    Argument.numeric("seconds", seconds)));
        }
    }

    private static void hide(Display display) {
        BossBar bar = display.bar;
        if (bar != null) {
            // Cleared first, so a later show() builds a new bar instead of updating a hidden one.
            display.bar = null;
            display.player.hideBossBar(bar);
        }
    }

    /** Reschedules itself once a second while the fighter is tagged. */
    private void step(UUID id, Display display) {
        // Without a plugin handle there is nothing to schedule against.
        if (host == null) return;
        try {
        // The task runs on the player's own scheduler 20 ticks later. The retired callback drops
        // the display if the player entity goes away first.
        display.player.getScheduler().runDelayed(host, task -> {
            // Identity, not presence: the player may have logged out and back in inside the
            // delay, and that second session is somebody else's display.
            if (displays.get(id) != display) return;
            // remainingSeconds also drops an expired tag and its attacker.
            long rem = remainingSeconds(id);
            RulesConfig.CombatTag cfg = config.get().combatTag();
            // [shuttingDown] is rechecked here, not trusted from the last refresh: a tag
            // running out under disable() must not blink a bar onto the player.
            if (!display.player.isOnline() || shuttingDown || rem <= 0 || (!cfg.bossBar() && !cfg.actionBar())) {
                displays.remove(id, display);
                hide(display);
                if (rem <= 0 && display.player.isOnline() && !shuttingDown) {
                    display.player.sendActionBar(Component.translatable("w-rules.combat.safe"));
                    // Only when the tag ran out, not on death, logout or shutdown.
                    sounds.play(display.player, "combat-end");
                }
                return;
            }
            show(display, cfg, rem);
            // Only this task reschedules, so each display has one chain of steps.
            step(id, display);
        }, () -> displays.remove(id, display), 20L);
        } catch (RuntimeException ignored) {
            // With the display gone, the next tag() starts a new chain.
            displays.remove(id, display); // the task could not be scheduled
        }
    }

    boolean inCombat(UUID id) {
        if (!config.get().combatTag().enabled() || shuttingDown) return false;
        Long until = taggedUntil.get(id);
        if (until == null) return false;
        if (nanos.getAsLong() >= until) {
            // A conditional remove, so a re-tag that stored a newer deadline in the meantime
            // survives.
            taggedUntil.remove(id, until);
            lastAttackers.remove(id);
            return false;
        }
        return true;
    }

    /**
     * Whole seconds left in the tag, rounded <em>up</em>, so "0s remaining" only shows
     * once the tag is over.
     */
    long remainingSeconds(UUID id) {
        if (!config.get().combatTag().enabled() || shuttingDown) return 0L;
        Long until = taggedUntil.get(id);
        if (until == null) return 0L;
        long rem = until - nanos.getAsLong();
        if (rem <= 0) {
            taggedUntil.remove(id, until);
            lastAttackers.remove(id);
            return 0L;
        }
        // Rounding up: 14.2 s left shows 15, and 1 ns left shows 1.
        return TimeUnit.NANOSECONDS.toSeconds(rem + TimeUnit.SECONDS.toNanos(1) - 1);
    }

    /** The opponent who last hit a fighter, if any. */
    UUID lastAttacker(UUID victim) {
        // Returns null once the tag has expired, even if an attacker entry is still stored.
        if (!inCombat(victim)) return null;
        return lastAttackers.get(victim);
    }

    /** Drops a player's tag and display immediately. */
    void untag(UUID id) {
        taggedUntil.remove(id);
        lastAttackers.remove(id);
        Display display = displays.remove(id);
        if (display != null) hide(display); // a death must not leave a bar behind
    }

    // --- tagging -----------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    void onPvpDamage(EntityDamageByEntityEvent event) {
        // At MONITOR with ignoreCancelled, only hits that went through tag anyone, so a cancelled
        // mace hit does not.
        if (!config.get().combatTag().enabled() || shuttingDown) return;
        if (!(event.getEntity() instanceof Player victim)) return;
        Player attacker = Pvp.responsible(event.getDamageSource().getCausingEntity(), event.getDamager());
        if (attacker == null || attacker.equals(victim)) return;
        // Both sides are tagged, each recording the other as last attacker.
        tag(attacker, victim.getUniqueId());
        tag(victim, attacker.getUniqueId());
    }

    // --- enforcement -------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    void onCommand(PlayerCommandPreprocessEvent event) {
        RulesConfig.CombatTag cfg = config.get().combatTag();
        Player player = event.getPlayer();
        if (!cfg.enabled() || !inCombat(player.getUniqueId())) return;
        // Strip a namespace ("/minecraft:tp") so the namespaced spelling is blocked too.
        String raw = event.getMessage().trim();
        String label;
        if (raw.startsWith("/")) raw = raw.substring(1);
        label = raw.split("\\s+", 2)[0].toLowerCase(java.util.Locale.ROOT);
        int colon = label.indexOf(':');
        if (colon >= 0) label = label.substring(colon + 1);

        // Exact match, not prefix.
        for (String blocked : cfg.blockedCommands()) {
            // The label is already lower-cased; equalsIgnoreCase also lets config entries use any
            // case.
            if (label.equalsIgnoreCase(blocked)) {
                event.setCancelled(true);
                player.sendMessage(Component.translatable("w-rules.combat.command-blocked",
                        Argument.numeric("seconds", remainingSeconds(player.getUniqueId()))));
                sounds.play(player, "error");
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    void onPearl(org.bukkit.event.entity.ProjectileLaunchEvent event) {
        RulesConfig.CombatTag cfg = config.get().combatTag();
        if (!cfg.enabled() || !cfg.blockEnderPearls()) return;
        if (!(event.getEntity() instanceof org.bukkit.entity.EnderPearl)) return;
        if (!(event.getEntity().getShooter() instanceof Player player)) return;
        if (!inCombat(player.getUniqueId())) return;
        event.setCancelled(true);
        player.sendActionBar(Component.translatable("w-rules.combat.pearl-blocked",
                Argument.numeric("seconds", remainingSeconds(player.getUniqueId()))));
        sounds.play(player, "error");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    void onElytra(org.bukkit.event.entity.EntityToggleGlideEvent event) {
        RulesConfig.CombatTag cfg = config.get().combatTag();
        if (!cfg.enabled() || !cfg.blockElytra()) return;
        if (!event.isGliding()) return; // landing is never an escape
        if (!(event.getEntity() instanceof Player player)) return;
        if (!inCombat(player.getUniqueId())) return;
        event.setCancelled(true);
        player.sendActionBar(Component.translatable("w-rules.combat.elytra-blocked",
                Argument.numeric("seconds", remainingSeconds(player.getUniqueId()))));
        sounds.play(player, "error");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    void onChorus(org.bukkit.event.player.PlayerItemConsumeEvent event) {
        RulesConfig.CombatTag cfg = config.get().combatTag();
        if (!cfg.enabled() || !cfg.blockChorusFruit()) return;
        if (event.getItem().getType() != org.bukkit.Material.CHORUS_FRUIT) return;
        if (!inCombat(event.getPlayer().getUniqueId())) return;
        event.setCancelled(true);
        event.getPlayer().sendActionBar(Component.translatable("w-rules.combat.chorus-blocked",
                Argument.numeric("seconds", remainingSeconds(event.getPlayer().getUniqueId()))));
        sounds.play(event.getPlayer(), "error");
    }

    // --- death and logout --------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    void onDeath(PlayerDeathEvent event) {
        // Drops the tag, the attacker and the bar, so the next fight starts fresh.
        untag(event.getPlayer().getUniqueId());
    }

    @EventHandler
    void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        // While this listener or the server is shutting down the tag is dropped without a kill.
        if (shuttingDown || isServerStopping()) { untag(id); return; }
        RulesConfig.CombatTag cfg = config.get().combatTag();
        // Read before the finally block removes the tag.
        boolean tagged = inCombat(id);
        try {
            // The isDead check keeps a dead player from being killed a second time.
            if (tagged && cfg.killOnLogout() && !player.isDead()) {
                player.setHealth(0);
                Bukkit.broadcast(Component.translatable("w-rules.combat.logged",
                        Argument.string("player", player.getName())));
                if (journal != null) {
                    journal.record("w-rules", new JournalEvent(
                            "rules.combat.logout", JournalEvent.Actor.player(player),
                            null, "combat-logged", null, "{\"killed\":true}"));
                }
            }
        } finally {
            // In finally, so the tag and the bar are dropped even if the kill, broadcast or
            // journal call throws.
            untag(id);
        }
    }

    /** Whether the server is stopping; {@code false} if that cannot be asked. */
    private static boolean isServerStopping() {
        try {
            return Bukkit.isStopping();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** One fighter's boss bar state. */
    private static final class Display {
        final Player player;
        /**
         * Volatile because show() and hide() run both from event handlers and from the scheduled
         * step.
         */
        volatile BossBar bar;

        Display(Player player) {
            this.player = player;
        }
    }
}
