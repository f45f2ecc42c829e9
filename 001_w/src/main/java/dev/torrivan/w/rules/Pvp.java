package dev.torrivan.w.rules;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.translation.Argument;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionEffectTypeCategory;
import org.bukkit.potion.PotionType;

/**
 * Player-versus-player as policy. In CHOICE mode a player decides: flipping incurs a cooldown
 * counted from the last change, which is kept across relogs; the answer is stored in the player's
 * persistent data container. The listener governs melee, projectiles, tamed animals, splash and
 * lingering potions, and each is blocked per pair - an opt-out on either side blocks both
 * directions - and the attacker is told why.
 */
final class Pvp implements Listener {

  /**
   * The throttle window for the attacker's action-bar notice: three seconds in nanoseconds,
   * compared against the injected clock.
   */
  private static final long TELL_EVERY = TimeUnit.SECONDS.toNanos(3);

  private final Supplier<RulesConfig> config;
  private final NamespacedKey key;
  private final LongSupplier nanos;

  /**
   * Per-player PvP choice cache; cleared on quit and refilled on join or on the first lookup.
   */
  private final Map<UUID, Boolean> choices = new ConcurrentHashMap<>();
  /**
   * Time of each player's last real change. Quit does not clear it, so the cooldown outlasts a
   * relog for as long as this instance lives.
   */
  private final Map<UUID, Long> switched = new ConcurrentHashMap<>();
  /**
   * Time of the last blocked-notice per attacker; only read by tell.
   */
  private final Map<UUID, Long> told = new ConcurrentHashMap<>();

  /** Only harmful effect types are governed; beneficial and neutral ones pass. */
  Predicate<PotionEffectType> harmfulType =
      type -> type.getCategory() == PotionEffectTypeCategory.HARMFUL;

  Pvp(Supplier<RulesConfig> config, NamespacedKey key, LongSupplier nanos) {
    this.config = config;
    this.key = key;
    this.nanos = nanos;
  }

  /**
   * Whether this player is in PvP. ON and OFF modes pin it; choice mode answers from the cache the
   * join listener filled and falls back to reading the container for a player not cached yet.
   */
  boolean on(Player player) {
    return switch (config.get().pvp().mode()) {
      case ON -> true;
      case OFF -> false;
      // A player not cached yet is read from the container once and then cached.
      case CHOICE -> choices.computeIfAbsent(player.getUniqueId(), u -> read(player));
    };
  }

  /** Two players may fight if both have PvP on; a player may always hurt themselves. */
  boolean allowed(Player attacker, Player victim) {
    // Self-harm always passes, even with PvP off, so a player's own arrows or splash still reach
    // them.
    return attacker.equals(victim) || (on(attacker) && on(victim));
  }

  /** Change the player's PvP choice. Returns remaining cooldown seconds (0 = applied). */
  long choose(Player player, boolean on) {
    long now = nanos.getAsLong();
    Long last = switched.get(player.getUniqueId());
    long wait = TimeUnit.SECONDS.toNanos(config.get().pvp().cooldownSeconds());
    // The cooldown only stops a request that would change the state; repeating the current choice
    // is never refused.
    if (last != null && now - last < wait && on != on(player)) {
      // remaining time rounded up to whole seconds
      return TimeUnit.NANOSECONDS.toSeconds(wait - (now - last) + TimeUnit.SECONDS.toNanos(1) - 1);
    }
    // This runs before the cache is overwritten, so on(player) still gives the old state.
    if (on != on(player)) {
      // The clock only starts when something actually changes
      switched.put(player.getUniqueId(), now);
    }
    // Written even when unchanged, so re-affirming a choice also stores it.
    choices.put(player.getUniqueId(), on);
    player
        .getPersistentDataContainer()
        .set(key, PersistentDataType.BOOLEAN, on); // deliberate: survives restarts
    return 0L;
  }

  private Boolean read(Player player) {
    Boolean saved =
        player
            .getPersistentDataContainer()
            .get(key, PersistentDataType.BOOLEAN);
    // With nothing stored, the configured default applies.
    return saved != null ? saved : config.get().pvp().onByDefault();
  }

  @EventHandler
  void onJoin(PlayerJoinEvent event) {
    // Refreshes the cache so a value left from earlier in this process is replaced by the
    // container's.
    choices.put(event.getPlayer().getUniqueId(), read(event.getPlayer()));
  }

  @EventHandler
  void onQuit(PlayerQuitEvent event) {
    UUID id = event.getPlayer().getUniqueId();
    // The switch time is kept on purpose, see the switched field.
    choices.remove(id);
    told.remove(id);
  }

  /**
   * Melee and projectiles in one: the player responsible for this swing or shot is the attacker,
   * the owner of a tamed animal included.
   */
  @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
  void onDamage(EntityDamageByEntityEvent event) {
    // Only player victims are governed; mobs and animals take damage as normal.
    if (!(event.getEntity() instanceof Player victim)) {
      return;
    }
    // The causing entity is checked before the direct damager, so a shooter or owner answers for
    // the projectile or pet.
    Player attacker = responsible(event.getDamageSource().getCausingEntity(), event.getDamager());
    // A null attacker means no player is responsible, such as mobs or the environment, and the
    // damage is left alone.
    if (attacker != null && !allowed(attacker, victim)) {
      event.setCancelled(true);
      tell(attacker, victim);
    }
  }

  /**
   * Harm that arrives as splash: each struck entity carries its own intensity, so an intensity of
   * zero spares the protected players without affecting the others hit.
   */
  @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
  void onSplash(PotionSplashEvent event) {
    // Non-player throwers and potions with no harmful effect are not touched.
    if (!(event.getPotion().getShooter() instanceof Player thrower)
        || !harmful(event.getPotion().getEffects())) {
      return;
    }
    for (LivingEntity hit : event.getAffectedEntities()) {
      if (hit instanceof Player victim && !allowed(thrower, victim)) {
        // Zero intensity for just this victim; other entities in the splash keep their own.
        event.setIntensity(victim, 0.0D);
        tell(thrower, victim);
      }
    }
  }

  /**
   * Lingering clouds: the protected players are removed from the affected set. Judged on the
   * cloud's custom effects or its base potion type.
   */
  @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
  void onCloud(AreaEffectCloudApplyEvent event) {
    AreaEffectCloud cloud = event.getEntity();
    if (!(cloud.getSource() instanceof Player thrower)) {
      return;
    }
    PotionType base = cloud.getBasePotionType();
    boolean hostile =
        harmful(cloud.getCustomEffects())
            || (base != null && harmful(base.getPotionEffects()));
    if (!hostile) {
      return;
    }
    java.util.Collection<LivingEntity> affected = event.getAffectedEntities();
    // Trimming the event's collection drops these victims from this application. No notice is sent
    // here.
    affected.removeIf(hit -> hit instanceof Player victim && !allowed(thrower, victim));
  }

  /** Who answers for this harm: the dealer if it is a player, else the owner of a tamed animal. */
  static Player responsible(Entity causing, Entity direct) {
    // Causing entity first, then direct. For each, a player wins, else an online owner of a tamed
    // animal. An offline owner falls through, and if nobody matches the result is null.
    for (Entity e : new Entity[] {causing, direct}) {
      if (e instanceof Player p) {
        return p;
      }
      if (e instanceof Tameable pet && pet.getOwnerUniqueId() != null) {
        Player owner = Bukkit.getPlayer(pet.getOwnerUniqueId());
        if (owner != null) {
          return owner;
        }
      }
    }
    return null;
  }

  /** One harmful entry among the effects decides. */
  private boolean harmful(Iterable<PotionEffect> effects) {
    // An empty effect list counts as harmless.
    for (PotionEffect effect : effects) {
      if (harmfulType.test(effect.getType())) {
        return true;
      }
    }
    return false;
  }

  /** One line, shown on the action bar, throttled so repeated hits do not spam. */
  private void tell(Player attacker, Player victim) {
    // The throttle is per attacker, not per pair, so hitting several protected players within
    // three seconds shows one notice.
    long now = nanos.getAsLong();
    Long last = told.get(attacker.getUniqueId());
    if (last != null && now - last < TELL_EVERY) {
      return;
    }
    told.put(attacker.getUniqueId(), now);
    RulesConfig.PvpMode mode = config.get().pvp().mode();
    // OFF mode names the server rule. Otherwise the attacker's own opt-out is reported first, and
    // only then the victim's.
    if (mode == RulesConfig.PvpMode.OFF) {
      attacker.sendActionBar(Component.translatable("w-rules.pvp.blocked.off"));
    } else if (!on(attacker)) {
      attacker.sendActionBar(Component.translatable("w-rules.pvp.blocked.yours"));
    } else {
      attacker.sendActionBar(Component.translatable("w-rules.pvp.blocked.theirs",
          Argument.string("player",
              victim.getName())));
    }
  }
}
