/*
 * Tracks each player's last activity and away state in two concurrent maps, fed by move, chat,
 * command, interact, join and quit events. start() seeds the online players and begins a
 * self-rescheduling one-second global loop that calls tick(), which marks idle players away and
 * kicks those away too long. /afk flips away state by hand, and /seen reads the same away map for
 * visible online players, falling back to the server's cached offline record for everyone else.
 * stop() only clears a flag that the next pending tick checks.
 */
package dev.torrivan.w.essentials;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.LiteralCommandNode;

import dev.torrivan.w.api.WScheduler;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.translation.Argument;
import net.kyori.adventure.translation.GlobalTranslator;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * AFK tracking ({@code /afk}, auto-away on idle) and {@code /seen} last-seen lookups — both ride the same
 * activity signal, so they live together. The timers run on global ticks; the AFK kick is re-entered onto
 * the player's owning thread.
 */
final class Presence implements Listener {

  /** the permission that keeps a player away from the AFK kick. */
  static final String KICK_EXEMPT = "w.essentials.afk.kick-exempt";

  private final Supplier<EssentialsConfig> config;
  private final Profiles profiles;
  private final WScheduler scheduler;
  private final LongSupplier clock;
  private final Feedback say;

  /**
   * Last activity time in clock milliseconds per online player. A missing entry reads as "now" in
   * tick(), so a player with no record never counts as idle.
   */
  private final Map<UUID, Long> lastActive = new ConcurrentHashMap<>();
  /** players currently away, and when they went — absent means active. */
  private final Map<UUID, Long> afkSince = new ConcurrentHashMap<>();
  /**
   * Volatile because stop() may run on a different thread than the scheduled tick that reads it;
   * the tick already queued still fires once, sees false and does not reschedule.
   */
  private volatile boolean running;

  /**
   * Every timestamp in both maps comes from clockMillis, so a swapped clock moves idle, away and
   * kick timing together.
   */
  Presence(Supplier<EssentialsConfig> config, Profiles profiles, WScheduler scheduler, LongSupplier clockMillis, Feedback say) {
    this.config = config;
    this.profiles = profiles;
    this.scheduler = scheduler;
    this.clock = clockMillis;
    this.say = say;
  }

  /**
   * Seeding players who are already online gives them an idle window; without it they would
   * default to "now" on every tick and never go away automatically until some activity event
   * recorded them.
   */
  void start() {
    running = true;
    long now = clock.getAsLong();
    for (Player p : Bukkit.getOnlinePlayers()) lastActive.put(p.getUniqueId(), now);
    loop();
  }

  void stop() { running = false; }

  /** chains one-second global ticks until stopped. */
  private void loop() {
    // The next tick is queued only after the current one finishes, so ticks never overlap; 20L
    // ticks is one second.
    scheduler.runGlobalLater(() -> {
      if (!running) return;
      tick();
      loop();
    }, 20L);
  }

  boolean isAfk(UUID player) { return afkSince.containsKey(player); }

  /** runs on global ticks; decides who went idle, and who has been away too long to stay. */
  void tick() {
    // Config is read on every tick, so a reload takes effect within a second.
    EssentialsConfig.Afk cfg = config.get().afk();
    if (!cfg.enabled()) return;
    long now = clock.getAsLong();
    for (Player p : Bukkit.getOnlinePlayers()) {
      UUID id = p.getUniqueId();
      Long since = afkSince.get(id);
      if (since == null) {
        // Example: autoAfkSeconds 300, last active at 1,000,000 ms, now 1,300,000 ms gives idle
        // 300,000, which is at least 300 × 1000, so the player goes away. A value of zero or less
        // turns auto-away off, and kickAfterSeconds works the same way for kicks.
        long idle = now - lastActive.getOrDefault(id, now);
        if (cfg.autoAfkSeconds() > 0 && idle >= cfg.autoAfkSeconds() * 1000L) setAfk(p, true);
      } else if (cfg.kickAfterSeconds() > 0 && now - since >= cfg.kickAfterSeconds() * 1000L
          && !p.hasPermission(KICK_EXEMPT)) {
        // The entry is dropped before the kick is queued, so the next tick does not queue a second
        // kick while the first waits for the player's thread. Removing it directly, not through
        // setAfk, also skips the "back" announcement; if activity removed it first, no kick.
        if (!afkSince.remove(id, since)) continue;
        // The kick must run on the player's owning thread, and the message is rendered into the
        // player's own locale before it is sent.
        Threads.onThreadOf(scheduler, p, () -> p.kick(GlobalTranslator.render(
            Component.translatable("w-essentials.afk.kicked"), p.locale())));
      }
    }
  }

  /** flips away-state and broadcasts unless vanished; does nothing when the state is already as asked. */
  private void setAfk(Player p, boolean afk) {
    UUID id = p.getUniqueId();
    if (afk) {
      // putIfAbsent keeps the original start time and turns a repeated request into a no-op; on
      // the other branch, remove returning null does the same when the player is already active.
      if (afkSince.putIfAbsent(id, clock.getAsLong()) != null) return;
    } else if (afkSince.remove(id) == null) return;
    // A vanished player, or any player when broadcasting is off, gets only a private line, so
    // their presence is not announced to others.
    if (config.get().afk().broadcast() && !profiles.get(id).vanished()) {
      Component line = Component.translatable(afk ? "w-essentials.afk.on" : "w-essentials.afk.off",
          Argument.component("player", p.displayName()));
      Bukkit.getOnlinePlayers().forEach(online -> online.sendMessage(line));
      Bukkit.getConsoleSender().sendMessage(line);
    } else {
      p.sendMessage(Component.translatable(afk ? "w-essentials.afk.on-self" : "w-essentials.afk.off-self"));
    }
  }

  /**
   * Every activity event ends up here. Clearing away state goes through setAfk so the return is
   * announced.
   */
  private void active(Player p) {
    lastActive.put(p.getUniqueId(), clock.getAsLong());
    if (afkSince.containsKey(p.getUniqueId())) setAfk(p, false);
  }

  /**
   * /afk takes no arguments; /seen takes a single-word player name with suggestions, and each
   * command is gated by its own permission.
   */
  List<LiteralCommandNode<CommandSourceStack>> nodes() {
    var afk = Commands.literal("afk").requires(src -> src.getSender().hasPermission("w.essentials.afk"))
        .executes(ctx -> toggle(ctx.getSource().getSender()))
        .build();
    var seen = Commands.literal("seen").requires(src -> src.getSender().hasPermission("w.essentials.seen"))
        .then(Commands.argument("player", StringArgumentType.word())
            .suggests(Messaging.visiblePlayers(true))
            .executes(ctx -> seen(ctx.getSource().getSender(), StringArgumentType.getString(ctx, "player"))))
        .build();
    return List.of(afk, seen);
  }

  /**
   * Returns SINGLE_SUCCESS even on refusals; the refusal is reported to the sender instead.
   */
  private int toggle(CommandSender sender) {
    if (!(sender instanceof Player p)) {
      say.no(sender, Component.translatable("w-essentials.players-only"));
      return Command.SINGLE_SUCCESS;
    }
    if (!config.get().afk().enabled()) {
      say.no(p, Component.translatable("w-essentials.disabled"));
      return Command.SINGLE_SUCCESS;
    }
    boolean now = !isAfk(p.getUniqueId());
    lastActive.put(p.getUniqueId(), clock.getAsLong()); // goes idle from right now
    setAfk(p, now);
    return Command.SINGLE_SUCCESS;
  }

  /**
   * Visible online players come first and show how long they have been away, if they are; everyone
   * else goes through the server's offline player cache.
   */
  private int seen(CommandSender sender, String name) {
    Player online = Messaging.visible(sender, name);
    if (online != null) {
      UUID id = online.getUniqueId();
      Long since = afkSince.get(id);
      sender.sendMessage(since == null
          ? Component.translatable("w-essentials.seen.online", Argument.component("player", online.displayName()))
          : Component.translatable("w-essentials.seen.online-afk",
              Argument.component("player", online.displayName()),
              Argument.string("time", Durations.format((clock.getAsLong() - since) / 1000L))));
      return Command.SINGLE_SUCCESS;
    }
    // only someone the server has met before — never mint a player lookup out of a typo
    OfflinePlayer other = Bukkit.getOfflinePlayerIfCached(name);
    // A cached player who has never played and is not online is reported as unknown, just like an
    // uncached name.
    if (other == null || (!other.hasPlayedBefore() && !other.isOnline())) {
      say.no(sender, Component.translatable("w-essentials.player-unknown", Argument.string("player", name)));
      return Command.SINGLE_SUCCESS;
    }
    // A player who is online but not returned by the visibility lookup shows time since login, not
    // time since last seen.
    long last = other.isOnline() ? other.getLastLogin() : other.getLastSeen();
    // The cached record may carry no name, so the typed name is shown instead.
    String shown = other.getName() == null ? name : other.getName();
    sender.sendMessage(Component.translatable("w-essentials.seen.offline",
        Argument.string("player", shown),
        Argument.string("time", Durations.format((clock.getAsLong() - last) / 1000L))));
    return Command.SINGLE_SUCCESS;
  }

  /**
   * MONITOR with ignoreCancelled counts only moves that actually went through, and a move event
   * with neither a position nor an orientation change is ignored.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  void onMove(PlayerMoveEvent event) {
    if (event.hasChangedPosition() || event.hasChangedOrientation()) active(event.getPlayer());
  }

  /**
   * This handler runs on an async chat thread, so lastActive and afkSince are touched off the main
   * thread here.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  void onChat(AsyncChatEvent event) { active(event.getPlayer()); }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  void onCommand(PlayerCommandPreprocessEvent event) {
    // Lowercasing means /AFK is skipped too, while something like /afkx still counts as activity.
    String msg = event.getMessage().toLowerCase(Locale.ROOT);
    // /afk is the declaration itself — it must declare, not clear
    if (msg.equals("/afk") || msg.startsWith("/afk ")) return;
    active(event.getPlayer());
  }

  /**
   * Without ignoreCancelled, even cancelled interactions count as activity.
   */
  @EventHandler(priority = EventPriority.MONITOR)
  void onInteract(PlayerInteractEvent event) { active(event.getPlayer()); }

  /**
   * Joining starts a fresh idle window, and the player always enters as active.
   */
  @EventHandler
  void onJoin(PlayerJoinEvent event) { lastActive.put(event.getPlayer().getUniqueId(), clock.getAsLong()); }

  @EventHandler
  void onQuit(PlayerQuitEvent event) {
    // Both entries are dropped on quit, so a rejoin starts active and the maps hold only online
    // players.
    lastActive.remove(event.getPlayer().getUniqueId());
    afkSince.remove(event.getPlayer().getUniqueId());
  }
}
