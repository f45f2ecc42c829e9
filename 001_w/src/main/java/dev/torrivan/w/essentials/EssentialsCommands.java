/*
 * Builds the Brigadier command tree for homes, warps, spawn, teleport requests, random teleport,
 * back and an EssentialsX data import, and routes each command to a private handler. A handler
 * first narrows the sender to a player where it needs one and checks the feature's enabled flag
 * from the config supplier. It then validates or looks up the target in the store and checks the
 * cooldown in the teleporter, and acts only after those pass. Store, teleporter, request manager,
 * dialog menu and feedback helper are shared collaborators passed in at construction, and the
 * class keeps no other state. Results reach the sender only as messages, never through the return
 * code.
 */
package dev.torrivan.w.essentials;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.LiteralCommandNode;

import dev.torrivan.w.api.JournalEvent;
import dev.torrivan.w.api.WScheduler;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.translation.Argument;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Builds the Brigadier command nodes for homes, warps, spawn, tpa, rtp, back
 * and the EssentialsX import.
 */
final class EssentialsCommands {

  /**
   * Handlers call get() at each use instead of caching a config, so one handler reading it twice
   * asks the supplier twice; rtp and back keep one snapshot in a local for most reads.
   */
  private final Supplier<EssentialsConfig> config; // re-read per use
  private final EssentialsStore store;
  private final Teleporter teleporter;
  private final TpaManager tpa;
  private final EssentialsMenu menu;       // dialog screens for homes/warps
  private final WScheduler scheduler;      // runs the import off the main thread
  private final Path pluginsDir;           // for /wessentials import essentialsx
  /**
   * Sends refusals through no and confirmations through ok; plain informational replies go
   * straight through sendMessage instead.
   */
  private final Feedback say;

  EssentialsCommands(Supplier<EssentialsConfig> config, EssentialsStore store,
      Teleporter teleporter, TpaManager tpa, EssentialsMenu menu,
      WScheduler scheduler, Path pluginsDir, Feedback say) {
    this.say = say;
    this.config = config;
    this.store = store;
    this.teleporter = teleporter;
    this.tpa = tpa;
    this.menu = menu;
    this.scheduler = scheduler;
    this.pluginsDir = pluginsDir;
  }

  /**
   * Creates fresh nodes on each call for the caller to register; the three suggestion providers
   * below are built once per call and shared by every node that references them.
   */
  List<LiteralCommandNode<CommandSourceStack>> nodes() {
    // Only players get home suggestions, since homes are looked up by UUID; console gets an empty
    // list. The typed prefix is lowercased, so a stored name is offered only if it starts with
    // that lowercase text, e.g. typing "Ba" offers "base" but not a stored "Base".
    SuggestionProvider<CommandSourceStack> homeNames = (ctx, builder) -> {
      var sender = ctx.getSource().getSender();
      if (sender instanceof Player p) {
        String rem = builder.getRemainingLowerCase();
        for (String h : store.homeNames(p.getUniqueId())) {
          if (h.startsWith(rem)) {
            builder.suggest(h);
          }
        }
      }
      return builder.buildFuture();
    };
    SuggestionProvider<CommandSourceStack> warpNames = (ctx, builder) -> {
      String rem = builder.getRemainingLowerCase();
      for (String w : store.warpNames()) {
        if (w.startsWith(rem)) {
          builder.suggest(w);
        }
      }
      return builder.buildFuture();
    };
    // Offers online player names except the sender's own, compared ignoring case; the prefix test
    // lowercases with Locale.ROOT so matching does not shift with the server's default locale, as
    // it would for the Turkish dotted i.
    SuggestionProvider<CommandSourceStack> otherPlayers = (ctx, builder) -> {
      String self = ctx.getSource().getSender().getName();
      String rem = builder.getRemainingLowerCase();
      for (Player online : Bukkit.getOnlinePlayers()) {
        if (!online.getName().equalsIgnoreCase(self)
            && online.getName().toLowerCase(Locale.ROOT).startsWith(rem)) {
          builder.suggest(online.getName());
        }
      }
      return builder.buildFuture();
    };

    // Commands with an optional argument attach executes to both the literal and its argument:
    // bare /home and /sethome use the name "home", bare /tpaccept and /tpdeny pass a null name to
    // the request manager, and bare /warp lists warps. /delhome, /setwarp, /delwarp, /tpa and
    // /tpahere have no bare form, so Brigadier rejects them without an argument. word() takes one
    // unquoted token only.
    return List.of(
        Commands.literal("home")
            .requires(perm("w.essentials.home"))
            .executes(ctx -> goHome(ctx.getSource().getSender(), "home"))
            .then(Commands.argument("name", StringArgumentType.word())
                .suggests(homeNames)
                .executes(ctx -> goHome(ctx.getSource().getSender(),
                    StringArgumentType.getString(ctx, "name"))))
            .build(),
        Commands.literal("sethome")
            .requires(perm("w.essentials.home"))
            .executes(ctx -> setHome(ctx.getSource().getSender(), "home"))
            .then(Commands.argument("name", StringArgumentType.word())
                .executes(ctx -> setHome(ctx.getSource().getSender(),
                    StringArgumentType.getString(ctx, "name"))))
            .build(),
        Commands.literal("delhome")
            .requires(perm("w.essentials.home"))
            .then(Commands.argument("name", StringArgumentType.word())
                .suggests(homeNames)
                .executes(ctx -> delHome(ctx.getSource().getSender(),
                    StringArgumentType.getString(ctx, "name"))))
            .build(),
        Commands.literal("homes")
            .requires(perm("w.essentials.home"))
            .executes(ctx -> listHomes(ctx.getSource().getSender()))
            .build(),
        Commands.literal("warp")
            .requires(perm("w.essentials.warp"))
            .executes(ctx -> listWarps(ctx.getSource().getSender()))
            .then(Commands.argument("name", StringArgumentType.word())
                .suggests(warpNames)
                .executes(ctx -> goWarp(ctx.getSource().getSender(),
                    StringArgumentType.getString(ctx, "name"))))
            .build(),
        Commands.literal("warps")
            .requires(perm("w.essentials.warp"))
            .executes(ctx -> listWarps(ctx.getSource().getSender()))
            .build(),
        Commands.literal("setwarp")
            .requires(perm("w.essentials.admin"))
            .then(Commands.argument("name", StringArgumentType.word())
                .executes(ctx -> setWarp(ctx.getSource().getSender(),
                    StringArgumentType.getString(ctx, "name"))))
            .build(),
        Commands.literal("delwarp")
            .requires(perm("w.essentials.admin"))
            .then(Commands.argument("name", StringArgumentType.word())
                .suggests(warpNames)
                .executes(ctx -> delWarp(ctx.getSource().getSender(),
                    StringArgumentType.getString(ctx, "name"))))
            .build(),
        Commands.literal("spawn")
            .requires(perm("w.essentials.spawn"))
            .executes(ctx -> goSpawn(ctx.getSource().getSender()))
            .build(),
        Commands.literal("setspawn")
            .requires(perm("w.essentials.admin"))
            .executes(ctx -> setSpawn(ctx.getSource().getSender()))
            .build(),
        Commands.literal("tpa")
            .requires(perm("w.essentials.tpa"))
            .then(Commands.argument("player", StringArgumentType.word())
                .suggests(otherPlayers)
                .executes(ctx -> sendTpa(ctx.getSource().getSender(),
                    StringArgumentType.getString(ctx, "player"), false)))
            .build(),
        Commands.literal("tpahere")
            .requires(perm("w.essentials.tpa"))
            .then(Commands.argument("player", StringArgumentType.word())
                .suggests(otherPlayers)
                .executes(ctx -> sendTpa(ctx.getSource().getSender(),
                    StringArgumentType.getString(ctx, "player"), true)))
            .build(),
        Commands.literal("tpaccept")
            .requires(perm("w.essentials.tpa"))
            .executes(ctx -> acceptTpa(ctx.getSource().getSender(), null))
            .then(Commands.argument("player", StringArgumentType.word())
                .suggests(otherPlayers)
                .executes(ctx -> acceptTpa(ctx.getSource().getSender(),
                    StringArgumentType.getString(ctx, "player"))))
            .build(),
        Commands.literal("tpdeny")
            .requires(perm("w.essentials.tpa"))
            .executes(ctx -> denyTpa(ctx.getSource().getSender(), null))
            .then(Commands.argument("player", StringArgumentType.word())
                .suggests(otherPlayers)
                .executes(ctx -> denyTpa(ctx.getSource().getSender(),
                    StringArgumentType.getString(ctx, "player"))))
            .build(),
        Commands.literal("tptoggle")
            .requires(perm("w.essentials.tpa"))
            .executes(ctx -> toggleTpa(ctx.getSource().getSender()))
            .build(),
        Commands.literal("rtp")
            .requires(perm("w.essentials.rtp"))
            .executes(ctx -> rtp(ctx.getSource().getSender()))
            .build(),
        Commands.literal("back")
            .requires(perm("w.essentials.back"))
            .executes(ctx -> back(ctx.getSource().getSender()))
            .build(),
        Commands.literal("wessentials")
            .requires(perm("w.essentials.admin"))
            .then(Commands.literal("import")
                .then(Commands.literal("essentialsx")
                    .executes(ctx -> importEssentialsX(ctx.getSource().getSender(), false))
                    .then(Commands.literal("--dry-run")
                        .executes(ctx -> importEssentialsX(
                            ctx.getSource().getSender(), true)))))
            .build());
  }

  /**
   * Used in requires(), so Brigadier hides the node from senders lacking the permission as well as
   * refusing to run it; the permission is checked against the sender each time the predicate is
   * evaluated.
   */
  private static Predicate<CommandSourceStack> perm(String node) {
    return src -> src.getSender().hasPermission(node);
  }

  /** "w.essentials.homes.&lt;n&gt;" with the highest n wins; else the config default. */
  int maxHomes(Player player) {
    // Starts from the config default and can only raise it. Example: default 3 with
    // w.essentials.homes.5 true, w.essentials.homes.10 false and w.essentials.homes.2 true gives
    // 5, because the false entry is skipped and 2 loses to 3.
    int max = config.get().homes().defaultMax();
    for (var info : player.getEffectivePermissions()) {
      // Entries set to false still appear among effective permissions; skipping them keeps a
      // negated node from raising the limit.
      if (!info.getValue()) {
        continue;
      }
      String p = info.getPermission();
      if (p.startsWith("w.essentials.homes.")) {
        try {
          // Parses only the text after the fixed prefix; a value that is not a number, or one too
          // large for an int, throws and is ignored, leaving max unchanged.
          max = Math.max(max, Integer.parseInt(p.substring("w.essentials.homes.".length())));
        } catch (NumberFormatException ignored) {
          // "w.essentials.homes.lots" — fails to parse; ignore.
        }
      }
    }
    return max;
  }

  /**
   * Order matters: the lookup and world resolution run before the cooldown check, so a missing
   * home or unloaded world is reported ahead of any cooldown message, and the teleport starts only
   * once all three pass.
   */
  private int goHome(CommandSender sender, String name) {
    Player p = player(sender);
    if (p == null) {
      return 1;
    }
    if (!config.get().homes().enabled()) {
      say.no(p, Component.translatable("w-essentials.disabled"));
      return 1;
    }
    // The name is passed to the lookup as typed, while the success message shows the normalised
    // form.
    java.util.Optional<EssentialsStore.SavedLoc> loc = store.home(p.getUniqueId(), name);
    if (loc.isEmpty()) {
      say.no(p, Component.translatable("w-essentials.home.missing", Argument.string("name", name)));
      return 1;
    }
    // An empty result means the saved location could not be turned into a live Location, which is
    // reported as a missing world.
    java.util.Optional<Location> resolved = loc.get().resolve();
    if (resolved.isEmpty()) {
      say.no(p, Component.translatable("w-essentials.world-missing"));
      return 1;
    }
    // A positive result is the number of seconds still to wait under the "home" key; zero lets the
    // teleport go ahead.
    long wait = teleporter.checkCooldown(p, "home", config.get().homes().cooldownSeconds());
    if (wait > 0) {
      say.no(p, Component.translatable("w-essentials.cooldown", Argument.numeric("seconds", wait)));
      return 1;
    }
    // Only the warmup length and the message for arrival are handed over; what happens during the
    // warmup is left to the teleporter.
    teleporter.teleportWithWarmup(p, resolved.get(),
        config.get().homes().warmupSeconds(),
        Component.translatable("w-essentials.home.teleported", Argument.string("name",
            EssentialsStore.norm(name))));
    // Every exit returns 1, the count Brigadier takes as one successful run, even when the request
    // was refused.
    return 1;
  }

  private int setHome(CommandSender sender, String name) {
    Player p = player(sender);
    if (p == null) {
      return 1;
    }
    if (!config.get().homes().enabled()) {
      say.no(p, Component.translatable("w-essentials.disabled"));
      return 1;
    }
    // The name is validated as typed, before it is normalised into the key.
    if (!EssentialsStore.validName(name)) {
      say.no(p, Component.translatable("w-essentials.bad-name"));
      return 1;
    }
    String key = EssentialsStore.norm(name);
    // Overwriting an existing home is allowed even at the limit; only a new name counts against
    // it. Example: max 3 with homes "base", "farm" and "mine": /sethome farm replaces farm, while
    // /sethome shop is refused with the limit message.
    int max = maxHomes(p);
    boolean exists = store.home(p.getUniqueId(), key).isPresent();
    int count = store.homesOf(p.getUniqueId()).size();
    if (!exists && count >= max) {
      say.no(p, Component.translatable("w-essentials.home.limit", Argument.numeric("max", max)));
      return 1;
    }
    store.setHome(p.getUniqueId(), p.getName(), key, EssentialsStore.SavedLoc.of(p.getLocation()),
        JournalEvent.Actor.player(p), "/sethome " + key);
    // The count is read again after the write, so the reply shows the new total, e.g. 3 of 3 after
    // adding a third home.
    say.ok(p, Component.translatable("w-essentials.home.set",
        Argument.string("name", key),
        Argument.numeric("count", store.homesOf(p.getUniqueId()).size()),
        Argument.numeric("max", max)));
    return 1;
  }

  private int delHome(CommandSender sender, String name) {
    Player p = player(sender);
    if (p == null) {
      return 1;
    }
    if (!config.get().homes().enabled()) {
      say.no(p, Component.translatable("w-essentials.disabled"));
      return 1;
    }
    // The name is normalised once and the same key is used for the existence check, the delete and
    // the reply.
    String key = EssentialsStore.norm(name);
    if (store.home(p.getUniqueId(), key).isEmpty()) {
      say.no(p, Component.translatable("w-essentials.home.missing", Argument.string("name", key)));
      return 1;
    }
    store.deleteHome(p.getUniqueId(), p.getName(), key, JournalEvent.Actor.player(p));
    say.ok(p, Component.translatable("w-essentials.home.deleted", Argument.string("name", key)));
    return 1;
  }

  private int listHomes(CommandSender sender) {
    Player p = player(sender);
    if (p == null) {
      return 1;
    }
    if (!config.get().homes().enabled()) {
      say.no(p, Component.translatable("w-essentials.disabled"));
      return 1;
    }
    // An empty list gets only the plain message and no dialog; otherwise the clickable chat list
    // is sent first so it still stands if the dialog cannot be shown.
    List<String> names = store.homeNames(p.getUniqueId());
    if (names.isEmpty()) {
      p.sendMessage(Component.translatable("w-essentials.home.none"));
    } else {
      p.sendMessage(Component.translatable("w-essentials.home.list",
          Argument.numeric("count", names.size()),
          Argument.numeric("max", maxHomes(p)),
          // Clickable list: each home runs /home <name> on click.
          Argument.component("list",
              Feedback.clickList(names, "/home ", "w-essentials.home.list"))));
      try {
        p.showDialog(menu.homesDialog(p)); // chat list remains
      } catch (UnsupportedOperationException ignored) {
        // Dialogs unsupported; clickable chat list already sent.
      }
    }
    return 1;
  }

  /**
   * Same sequence as goHome, but warps are global rather than per player, and the cooldown key is
   * "warp", so home and warp cooldowns are counted separately.
   */
  private int goWarp(CommandSender sender, String name) {
    Player p = player(sender);
    if (p == null) {
      return 1;
    }
    if (!config.get().warps().enabled()) {
      say.no(p, Component.translatable("w-essentials.disabled"));
      return 1;
    }
    java.util.Optional<EssentialsStore.SavedLoc> loc = store.warp(name);
    if (loc.isEmpty()) {
      say.no(p, Component.translatable("w-essentials.warp.missing", Argument.string("name", name)));
      return 1;
    }
    java.util.Optional<Location> resolved = loc.get().resolve();
    if (resolved.isEmpty()) {
      say.no(p, Component.translatable("w-essentials.world-missing"));
      return 1;
    }
    long wait = teleporter.checkCooldown(p, "warp", config.get().warps().cooldownSeconds());
    if (wait > 0) {
      say.no(p, Component.translatable("w-essentials.cooldown", Argument.numeric("seconds", wait)));
      return 1;
    }
    teleporter.teleportWithWarmup(p, resolved.get(),
        config.get().warps().warmupSeconds(),
        Component.translatable("w-essentials.warp.teleported", Argument.string("name",
            EssentialsStore.norm(name))));
    return 1;
  }

  /**
   * Needs no player, so console can list warps too; only a player sender is also shown the dialog.
   */
  private int listWarps(CommandSender sender) {
    if (!config.get().warps().enabled()) {
      say.no(sender, Component.translatable("w-essentials.disabled"));
      return 1;
    }
    List<String> names = store.warpNames();
    if (names.isEmpty()) {
      sender.sendMessage(Component.translatable("w-essentials.warp.none"));
    } else {
      // Clickable list (/warp <name> on click); players also get the warps dialog.
      sender.sendMessage(Component.translatable("w-essentials.warp.list",
          Argument.component("list", Feedback.clickList(names, "/warp ",
              "w-essentials.warp.list"))));
      if (sender instanceof Player p) {
        try {
          p.showDialog(menu.warpsDialog(p));
        } catch (UnsupportedOperationException ignored) {
          // Dialogs unsupported; clickable chat list already sent.
        }
      }
    }
    return 1;
  }

  /**
   * Does not check whether the key already exists; what happens to a warp of the same name is left
   * to the store.
   */
  private int setWarp(CommandSender sender, String name) {
    Player p = player(sender);
    if (p == null) {
      return 1;
    }
    if (!EssentialsStore.validName(name)) {
      say.no(p, Component.translatable("w-essentials.bad-name"));
      return 1;
    }
    String key = EssentialsStore.norm(name);
    store.setWarp(key, EssentialsStore.SavedLoc.of(p.getLocation()),
        JournalEvent.Actor.player(p), "/setwarp " + key);
    say.ok(p, Component.translatable("w-essentials.warp.set", Argument.string("name", key)));
    return 1;
  }

  /**
   * Accepts any sender, including console, and builds the journal actor from the sender rather
   * than from a player.
   */
  private int delWarp(CommandSender sender, String name) {
    String key = EssentialsStore.norm(name);
    if (store.warp(key).isEmpty()) {
      say.no(sender, Component.translatable("w-essentials.warp.missing", Argument.string("name", key)));
      return 1;
    }
    store.deleteWarp(key, JournalEvent.Actor.sender(sender));
    say.ok(sender, Component.translatable("w-essentials.warp.deleted", Argument.string("name", key)));
    return 1;
  }

  private int goSpawn(CommandSender sender) {
    Player p = player(sender);
    if (p == null) {
      return 1;
    }
    if (!config.get().spawn().enabled()) {
      say.no(p, Component.translatable("w-essentials.disabled"));
      return 1;
    }
    // flatMap folds "no spawn set" and "spawn world missing" into one empty result, so both give
    // the spawn.missing message instead of the separate world-missing reply used for homes and
    // warps.
    java.util.Optional<Location> resolved =
        store.spawn().flatMap(EssentialsStore.SavedLoc::resolve);
    if (resolved.isEmpty()) {
      say.no(p, Component.translatable("w-essentials.spawn.missing"));
      return 1;
    }
    long wait = teleporter.checkCooldown(p, "spawn", config.get().spawn().cooldownSeconds());
    if (wait > 0) {
      say.no(p, Component.translatable("w-essentials.cooldown", Argument.numeric("seconds", wait)));
      return 1;
    }
    teleporter.teleportWithWarmup(p, resolved.get(),
        config.get().spawn().warmupSeconds(), Component.translatable("w-essentials.spawn.teleported"));
    return 1;
  }

  private int setSpawn(CommandSender sender) {
    Player p = player(sender);
    if (p == null) {
      return 1;
    }
    // Saves the player's current position as the spawn, recording the player as the actor.
    store.setSpawn(EssentialsStore.SavedLoc.of(p.getLocation()), JournalEvent.Actor.player(p));
    say.ok(p, Component.translatable("w-essentials.spawn.set"));
    return 1;
  }

  /**
   * The target must be online at the moment of the command; here is true only for /tpahere. The
   * suggestions hide the sender, but a typed own name still reaches tpa.send.
   */
  private int sendTpa(CommandSender sender, String targetName, boolean here) {
    Player p = player(sender);
    if (p == null) {
      return 1;
    }
    Player target = Bukkit.getPlayerExact(targetName);
    if (target == null) {
      say.no(p, Component.translatable("w-essentials.tpa.offline", Argument.string("player", targetName)));
      return 1;
    }
    tpa.send(p, target, here);
    return 1;
  }

  /**
   * name is null for bare /tpaccept; matching and messaging are left to the request manager, so
   * after the player check this handler sends nothing itself.
   */
  private int acceptTpa(CommandSender sender, String name) {
    Player p = player(sender);
    if (p == null) {
      return 1;
    }
    tpa.accept(p, name);
    return 1;
  }

  private int denyTpa(CommandSender sender, String name) {
    Player p = player(sender);
    if (p == null) {
      return 1;
    }
    tpa.deny(p, name);
    return 1;
  }

  private int toggleTpa(CommandSender sender) {
    Player p = player(sender);
    if (p == null) {
      return 1;
    }
    // toggle returns the new state, which picks the on or off message.
    boolean nowOn = tpa.toggle(p.getUniqueId());
    say.ok(p, Component.translatable(nowOn ? "w-essentials.tpa.toggle-on" : "w-essentials.tpa.toggle-off"));
    return 1;
  }

  private int rtp(CommandSender sender) {
    Player p = player(sender);
    if (p == null) {
      return 1;
    }
    EssentialsConfig.Rtp cfg = config.get().rtp();
    if (!cfg.enabled()) {
      say.no(p, Component.translatable("w-essentials.disabled"));
      return 1;
    }
    // The cooldown is queried with remainingCooldown under the "rtp" key; a positive value blocks
    // the command, otherwise the random teleport is started with no warmup or message passed from
    // here.
    long wait = teleporter.remainingCooldown(p, "rtp", cfg.cooldownSeconds());
    if (wait > 0) {
      say.no(p, Component.translatable("w-essentials.cooldown", Argument.numeric("seconds", wait)));
      return 1;
    }
    teleporter.randomTeleport(p);
    return 1;
  }

  private int back(CommandSender sender) {
    Player p = player(sender);
    if (p == null) {
      return 1;
    }
    EssentialsConfig.Back cfg = config.get().back();
    if (!cfg.enabled()) {
      say.no(p, Component.translatable("w-essentials.disabled"));
      return 1;
    }
    // The previous location comes from the teleporter, looked up by UUID, not from the store.
    java.util.Optional<EssentialsStore.SavedLoc> prev = teleporter.lastLocation(p.getUniqueId());
    if (prev.isEmpty()) {
      say.no(p, Component.translatable("w-essentials.back.none"));
      return 1;
    }
    java.util.Optional<Location> resolved = prev.get().resolve();
    if (resolved.isEmpty()) {
      say.no(p, Component.translatable("w-essentials.world-missing"));
      return 1;
    }
    // Cooldown and warmup for back come from its own config section, under the "back" key.
    long wait = teleporter.checkCooldown(p, "back", cfg.cooldownSeconds());
    if (wait > 0) {
      say.no(p, Component.translatable("w-essentials.cooldown", Argument.numeric("seconds", wait)));
      return 1;
    }
    teleporter.teleportWithWarmup(p, resolved.get(),
        config.get().back().warmupSeconds(), Component.translatable("w-essentials.back.done"));
    return 1;
  }

  /** Runs the importer asynchronously and reports the result to the sender. */
  private int importEssentialsX(CommandSender sender, boolean dryRun) {
    // Looks for the EssentialsX folder directly under the plugins directory; this check runs on
    // the calling thread, so a missing folder is reported at once, before any async work.
    Path essDir = pluginsDir.resolve("Essentials");
    if (!java.nio.file.Files.isDirectory(essDir)) {
      say.no(sender, Component.translatable("w-essentials.import.missing", Argument.string("path", essDir.toString())));
      return 1;
    }
    // The actor is built before going async so the journal records who ran the import.
    JournalEvent.Actor actor = JournalEvent.Actor.sender(sender);
    // Only the import itself runs off the main thread; the command returns 1 straight away and the
    // result message arrives later.
    scheduler.runAsync(() -> {
      try {
        EssentialsXImporter.Result res = EssentialsXImporter.importFrom(
            essDir, store, dryRun, actor);
        // dryRun is passed to the importer and also chooses the message; the homes, warps and
        // skipped counts are reported the same way in both cases.
        say.ok(sender, Component.translatable(dryRun ? "w-essentials.import.dry-run" : "w-essentials.import.done",
            Argument.numeric("homes", res.homes()),
            Argument.numeric("warps", res.warps()),
            Argument.numeric("skipped", res.skipped())));
      } catch (IOException e) {
        // String.valueOf turns a null exception message into the text "null", so the error
        // placeholder is always filled.
        say.no(sender, Component.translatable("w-essentials.import.failed",
            Argument.string("error", String.valueOf(e.getMessage()))));
      }
    });
    return 1;
  }

  /**
   * Returns null after telling a non-player sender the command is for players only; each caller
   * returns at once on null, so the sender gets just that one message.
   */
  private Player player(CommandSender sender) {
    if (sender instanceof Player p) {
      return p;
    }
    say.no(sender, Component.translatable("w-essentials.players-only"));
    return null;
  }
}
