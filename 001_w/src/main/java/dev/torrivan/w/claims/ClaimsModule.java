package dev.torrivan.w.claims;

import dev.torrivan.w.api.ConfigService;
import dev.torrivan.w.api.EconomyService;
import dev.torrivan.w.api.GroupService;
import dev.torrivan.w.api.IncompatibleModuleException;
import dev.torrivan.w.api.RegionService;
import dev.torrivan.w.api.WKernel;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.translation.Argument;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import net.kyori.adventure.translation.GlobalTranslator;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The claims module: W's own land protection.
 *
 * <p>{@link RegionService} and {@link GroupService} are registered on the server's services manager, so other
 * plugins reach the claims by service.
 */
public final class ClaimsModule implements Listener {

  /** The name the module registers with the kernel under. */
  public static final String MODULE_NAME = "w-claims";

  /** The commands' descriptions, by their root literal. */
  private static final Map<String, String> DESCRIPTIONS = Map.of(
      "claim", "See, list, abandon or buy claims",
      "trust", "Let a player use the claim you stand in",
      "untrust", "Take a player's trust in the claim you stand in",
      "group", "Make groups of players to trust together");

  /** The claim store. Null until {@link #enable} opens it. */
  private Claims claims;

  /** Our own config. */
  private ConfigService.Config<ClaimsConfig> config;

  /** The corner tool. */
  private ClaimTool tool;

  /** The listener that keeps claims safe. */
  private Protection protection;

  /** The commands, registered once the server asks for them. */
  private ClaimCommands commands;

  /** The claims left empty too long, behind {@code /claim inactive} and {@code /claim restore}. */
  private InactiveClaims inactive;

  /** The web maps: a layer for each of BlueMap, squaremap and Dynmap that is running. */
  private ClaimMaps maps;

  /**
   * Returns false when the kernel refuses this version; then nothing else is opened or registered.
   */
  public boolean enable(JavaPlugin host, WKernel kernel) {
    try {
      // Done first, so an incompatible kernel stops the module before any config, store or
      // listener exists.
      kernel.register(MODULE_NAME, host.getPluginMeta().getVersion(), "^0.1.0");
    } catch (IncompatibleModuleException e) {
      host.getLogger().severe(e.getMessage());
      return false;
    }

    config = kernel.config().open(host, MODULE_NAME, "config.yml", ClaimsConfig.DEFAULTS);
    kernel.messages().load(host, MODULE_NAME);

    // The server's own claims show under a translated name.
    var server = PlainTextComponentSerializer.plainText()
        .serialize(GlobalTranslator.render(Component.translatable(MODULE_NAME + ".server"), Locale.ENGLISH));
    // Can return null for a player the server has never seen; callers fall back on their own.
    Function<UUID, String> names = uuid -> uuid.equals(RegionService.Region.SERVER)
        ? server
        : host.getServer().getOfflinePlayer(uuid).getName();

    claims = new Claims(
        host,
        MODULE_NAME,
        kernel.storage(),
        kernel.journal(),
        Clock.systemUTC(),
        names,
        host.getLogger(),
        config::get);
    // Load every claim before anyone is listening.
    claims.load().join();

    var services = host.getServer().getServicesManager();
    // Both services are the same store object.
    services.register(RegionService.class, claims, host, ServicePriority.Normal);
    services.register(GroupService.class, claims, host, ServicePriority.Normal);

    ClaimsPlaceholders.register(kernel.placeholders(), host, MODULE_NAME, claims, names);

    tool = new ClaimTool(claims, new Border(host), config::get, names, kernel.sounds());
    protection = new Protection(claims, names, System::nanoTime, kernel.sounds());

    inactive = new InactiveClaims(claims, config::get, Clock.systemUTC(),
        uuid -> {
          var player = host.getServer().getOfflinePlayer(uuid);
          // A player who is online counts as seen right now.
          return player.isOnline() ? System.currentTimeMillis() : player.getLastSeen();
        },
        names, host.getLogger());

    // The economy is looked up on each use, so one that registers after this still counts.
    // GriefPrevention's data is read from the folder beside this plugin's own.
    commands = new ClaimCommands(claims, tool, config::get,
        () -> host.getServer().getServicesManager().load(EconomyService.class),
        kernel.scheduler(), host.getDataFolder().toPath().getParent().resolve("GriefPreventionData"), inactive,
        host.getLogger(), kernel.sounds());

    // The check names WorldGuard classes that may not load, so it runs only with WorldGuard and behind a guard.
    if (host.getServer().getPluginManager().isPluginEnabled("WorldGuard")) {
      try {
        tool.guard(new WorldGuardCheck(host.getLogger()));
        host.getLogger().info("Checking WorldGuard regions before a claim is made or resized");
      } catch (LinkageError e) {
        host.getLogger().log(Level.WARNING,
            "Could not check WorldGuard regions; W Claims may not support this version of WorldGuard", e);
      }
    }

    // Listeners go in only after the store is loaded and any guard is set on the tool.
    host.getServer().getPluginManager().registerEvents(tool, host);
    host.getServer().getPluginManager().registerEvents(protection, host);
    host.getServer().getPluginManager().registerEvents(this, host);

    // A reloadable event, so this can run more than once; each run builds a fresh group command.
    host.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
      // Copied so adding the group node leaves commands.nodes() as it was.
      var nodes = new ArrayList<>(commands.nodes());
      nodes.add(new GroupCommands(claims, kernel.sounds()).node());
      for (var node : nodes) {
        // A root literal missing from DESCRIPTIONS registers with a null description.
        event.registrar().register(node, DESCRIPTIONS.get(node.getLiteral()), List.of());
      }
    });

    inactive.start(kernel.scheduler());

    maps = new ClaimMaps(claims, names, host.getLogger());
    showClaimsOn(host, "BlueMap", () -> new BlueMapLayer(maps::redraw));
    showClaimsOn(host, "squaremap", SquaremapLayer::new);
    showClaimsOn(host, "dynmap", () -> new DynmapLayer(maps::redraw));
    // The redraw timer runs only when at least one map took a layer.
    if (maps.any()) {
      maps.start(kernel.scheduler());
    }

    return true;
  }

  /**
   * Show the claims on one web map, where that map is running: a map that cannot take our layer must not stop the
   * rest.
   *
   * <p>The layer names the map's own classes, so it is made behind a guard for missing classes.
   */
  private void showClaimsOn(JavaPlugin host, String plugin, Supplier<ClaimMaps.Layer> layer) {
    // A disabled map's layer is never built, so its classes are never touched.
    if (!host.getServer().getPluginManager().isPluginEnabled(plugin)) {
      return;
    }
    try {
      maps.add(layer.get());
      host.getLogger().info("Showing claims on " + plugin);
    } catch (RuntimeException | LinkageError e) {
      host.getLogger().log(Level.WARNING,
          "Could not show claims on " + plugin + "; W Claims may not support this version of it", e);
    }
  }

  public void disable(JavaPlugin host) {
    // Null when enable stopped early or never ran; there is nothing to stop or save.
    if (claims == null) {
      return;
    }
    if (inactive != null) {
      inactive.stop();
    }
    if (maps != null) {
      maps.stop();
    }
    try {
      // Waits at most 30 seconds for pending writes. A timeout or failure is logged and shutdown
      // goes on.
      claims.flush().get(30, TimeUnit.SECONDS);
    } catch (Exception e) {
      host.getLogger().log(Level.SEVERE, "Could not save the last claim changes before shutdown", e);
    }
  }

  /** Drops what the store keeps in memory for a player who left. */
  @EventHandler
  public void onQuit(PlayerQuitEvent event) {
    // Registered only after the store is set, so claims is not null here.
    claims.forget(event.getPlayer().getUniqueId());
  }

  /** Where entry-titles is on, names the owner in a title when a player walks into a claim from outside it. */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onMove(PlayerMoveEvent event) {
    if (!config.get().entryTitles() || !event.hasChangedBlock()) {
      return;
    }
    var to = claims.regionAt(event.getTo()).orElse(null);
    var from = claims.regionAt(event.getFrom()).orElse(null);
    // A subclaim is part of its claim, so stepping into one from its claim shows nothing.
    if (to != null && (from == null || (from.subclaim() ? from.parent() : from.id())
        != (to.subclaim() ? to.parent() : to.id()))) {
      event.getPlayer().showTitle(Title.title(Component.translatable(MODULE_NAME + ".entry-title",
          Argument.string("owner", tool.owner(to))), Component.empty()));
    }
  }

  /** The claim store. */
  Claims claims() {
    return claims;
  }

  /** Our own config. */
  public ConfigService.Config<ClaimsConfig> config() {
    return config;
  }

  /** The corner tool. */
  ClaimTool tool() {
    return tool;
  }

  ClaimCommands commands() {
    return commands;
  }

  InactiveClaims inactive() {
    return inactive;
  }

  /** The web maps. */
  ClaimMaps maps() {
    return maps;
  }
}
