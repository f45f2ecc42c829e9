/*
 * Registers the balance, pay, baltop and eco commands as Brigadier trees, each branch gated by a
 * permission predicate on the sender. The balance, pay and eco handlers resolve a player through
 * Bukkit's offline-player cache and parse the typed amount with the ledger's currency. Pay and eco
 * then call the Ledger's transfer or set and turn the Result status into a translatable message
 * and a sound through say. Handlers return Command.SINGLE_SUCCESS when they succeed and 0 when
 * they refuse. Export and the two imports are handed to the async scheduler, so the command
 * returns at once and replyAndLog reports later, also writing an English line to the logger.
 */
package dev.torrivan.w.economy;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.LiteralCommandNode;

import dev.torrivan.w.api.EconomyService;
import dev.torrivan.w.api.JournalEvent;
import dev.torrivan.w.api.SoundService;
import dev.torrivan.w.api.WScheduler;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

/**
 * The balance commands: parse the sender and the arguments, hand off to the
 * {@link Ledger} and report how it went.
 */
final class EconomyCommands {

  /**
   * Rows per /baltop page.
   */
  static final int PAGE = 10;

  private final Ledger ledger;
  private final WScheduler scheduler;
  /**
   * Folder of player files read by /eco import essentials.
   */
  private final Path essentials;
  /**
   * Folder that /eco export writes into and that /eco import json resolves file names against.
   */
  private final Path exports;
  private final Logger log;
  private final SoundService sounds;

  EconomyCommands(
      Ledger ledger, WScheduler scheduler, Path essentials, Path exports, Logger log,
      SoundService sounds) {
    this.sounds = sounds;
    this.ledger = ledger;
    this.scheduler = scheduler;
    this.essentials = essentials;
    this.exports = exports;
    this.log = log;
  }

  /**
   * Asked of the ledger on every use rather than held in a field, so every message and parse goes
   * through the ledger's currency.
   */
  private EconomyService.Currency currency() {
    return ledger.currency();
  }

  /**
   * Amounts are longs in the currency's smallest unit, so with two decimals 1250 stands for 12.50.
   */
  private String money(long minor) {
    return currency().format(minor);
  }

  private long balance(UUID player) {
    return ledger.balance(EconomyService.Account.player(player), currency());
  }

  /**
   * Four root nodes. A sender who fails a requires predicate can't run that branch, and /balance
   * with a player name needs the extra others permission.
   */
  List<LiteralCommandNode<CommandSourceStack>> nodes() {
    return List.of(
        Commands.literal("balance")
            .requires(permission("w.economy.balance"))
            .executes(ctx -> balance(sender(ctx), null))
            .then(player().requires(permission("w.economy.balance.others"))
                .executes(ctx -> balance(sender(ctx), arg(ctx, "player"))))
            .build(),

        Commands.literal("pay")
            .requires(permission("w.economy.pay"))
            .then(player().then(amount()
                .executes(ctx -> pay(sender(ctx), arg(ctx, "player"), arg(ctx, "amount")))))
            .build(),

        Commands.literal("baltop")
            .requires(permission("w.economy.baltop"))
            .executes(ctx -> baltop(sender(ctx), 1))
            .then(Commands.argument("page", IntegerArgumentType.integer(1))
                .executes(ctx -> baltop(sender(ctx), IntegerArgumentType.getInteger(ctx, "page"))))
            .build(),

        Commands.literal("eco")
            .requires(permission("w.economy.admin"))
            .then(admin("give"))
            .then(admin("take"))
            .then(admin("set"))
            .then(Commands.literal("export")
                .executes(ctx -> async(() -> exportNow(sender(ctx)))))
            .then(Commands.literal("import")
                .then(Commands.literal("essentials")
                    .executes(ctx -> async(() -> importNow(sender(ctx), false)))
                    .then(Commands.literal("--dry-run")
                        .executes(ctx -> async(() -> importNow(sender(ctx), true)))))
                // the file names a snapshot in the exports folder
                .then(Commands.literal("json")
                    .then(Commands.argument("file", StringArgumentType.word())
                        .executes(ctx -> async(() -> importJsonNow(sender(ctx), arg(ctx, "file"),
                            false)))
                        .then(Commands.literal("--dry-run")
                            .executes(ctx -> async(() -> importJsonNow(sender(ctx),
                                arg(ctx, "file"), true)))))))
            .build());
  }

  /**
   * Give, take and set share the same player-then-amount shape. The op string is captured by the
   * lambda and eco branches on it.
   */
  private ArgumentBuilder<CommandSourceStack, ?> admin(String op) {
    return Commands.literal(op)
        .then(player().then(amount()
            .executes(ctx -> eco(sender(ctx), op, arg(ctx, "player"), arg(ctx, "amount")))));
  }

  // suggests the names of online players that start with what was typed
  private static final SuggestionProvider<CommandSourceStack> ONLINE = (ctx, builder) -> {
    // Both the typed text and each name are lower-cased, so "st" suggests "Steve".
    String typed = builder.getRemainingLowerCase();
    Bukkit.getOnlinePlayers().stream()
        .map(Player::getName)
        .filter(name -> name.toLowerCase().startsWith(typed))
        .forEach(builder::suggest);
    return builder.buildFuture();
  };

  /**
   * A single word with no quotes, which is enough for a player name.
   */
  private static RequiredArgumentBuilder<CommandSourceStack, String> player() {
    return Commands.argument("player", StringArgumentType.word()).suggests(ONLINE);
  }

  /**
   * Kept as raw text so the currency's parser decides what decimals are allowed, and so the exact
   * text can go into the journal command string.
   */
  private static RequiredArgumentBuilder<CommandSourceStack, String> amount() {
    return Commands.argument("amount", StringArgumentType.word());
  }

  private static CommandSender sender(CommandContext<CommandSourceStack> ctx) {
    return ctx.getSource().getSender();
  }

  private static String arg(CommandContext<CommandSourceStack> ctx, String name) {
    return StringArgumentType.getString(ctx, name);
  }

  private static Predicate<CommandSourceStack> permission(String node) {
    return source -> source.getSender().hasPermission(node);
  }

  /** The offline form: balances are keyed by identity, not presence. */
  private OfflinePlayer find(CommandSender to, String name) {
    // Returns null for a name the server has no cached record of. The error is sent here, and
    // callers only check for null and return 0.
    OfflinePlayer player = Bukkit.getOfflinePlayerIfCached(name);
    if (player == null) {
      say(to, "error", Component.translatable("w-economy.unknown-player",
        net.kyori.adventure.text.minimessage.translation.Argument.string("player", name)));
    }
    return player;
  }

  /**
   * Empty when the text doesn't parse, or when it is zero and zeroIsFine is false. The example in
   * the error is 12.5 scaled to the currency's decimals: 2 gives "12.50" and 3 gives "12.500".
   * With 0 decimals, setScale without a rounding mode would throw on 12.5, so that case takes the
   * whole-number message instead.
   */
  private OptionalLong amount(CommandSender to, String text, boolean zeroIsFine) {
    OptionalLong parsed = currency().parse(text);
    if (parsed.isEmpty() || (!zeroIsFine && parsed.getAsLong() == 0)) {
      int decimals = currency().decimals();
      say(to, "error", decimals == 0
          ? Component.translatable("w-economy.bad-amount-whole",
              net.kyori.adventure.text.minimessage.translation.Argument.string("amount", text))
          : Component.translatable("w-economy.bad-amount",
              net.kyori.adventure.text.minimessage.translation.Argument.string("amount", text),
              net.kyori.adventure.text.minimessage.translation.Argument.numeric("decimals",
                  decimals),
              net.kyori.adventure.text.minimessage.translation.Argument.string("example",
                  new java.math.BigDecimal("12.5").setScale(decimals).toPlainString())));
      return OptionalLong.empty();
    }
    return parsed;
  }

  /**
   * A cached offline player can have no recorded name, so the name as typed stands in.
   */
  private static String name(OfflinePlayer player, String fallback) {
    return player.getName() == null ? fallback : player.getName();
  }

  /**
   * A null name means the sender's own balance, which only a player has. The console gets an error
   * and 0. A named lookup reads that player's account even when they are offline.
   */
  int balance(CommandSender sender, String name) {
    if (name == null) {
      if (sender instanceof Player self) {
        sender.sendMessage(Component.translatable("w-economy.balance.self",
          net.kyori.adventure.text.minimessage.translation.Argument.string("balance",
              money(balance(self.getUniqueId())))));
        return Command.SINGLE_SUCCESS;
      }
      say(sender, "error", Component.translatable("w-economy.balance.console"));
      return 0;
    }
    OfflinePlayer player = find(sender, name);
    if (player == null) {
      return 0;
    }
    sender.sendMessage(Component.translatable("w-economy.balance.other",
      net.kyori.adventure.text.minimessage.translation.Argument.string("player",
          name(player, name)),
      net.kyori.adventure.text.minimessage.translation.Argument.string("balance",
          money(balance(player.getUniqueId())))));
    return Command.SINGLE_SUCCESS;
  }

  /**
   * Checks run in order: the sender must be a player, the target must be cached, it can't be the
   * payer, and the amount must parse and not be zero. The ledger is called only after all four
   * pass, and a refused check sends its own error.
   */
  int pay(CommandSender sender, String name, String raw) {
    if (!(sender instanceof Player payer)) {
      say(sender, "error", Component.translatable("w-economy.pay.players-only"));
      return 0;
    }
    OfflinePlayer to = find(sender, name);
    if (to == null) {
      return 0;
    }
    if (to.getUniqueId().equals(payer.getUniqueId())) {
      say(sender, "error", Component.translatable("w-economy.pay.self"));
      return 0;
    }
    OptionalLong parsed = amount(sender, raw, false);
    if (parsed.isEmpty()) {
      return 0;
    }
    String recipient = name(to, name);
    // The journal line records the recipient's stored name with the amount exactly as typed, not
    // as formatted.
    EconomyService.Result result = ledger.transfer(
      EconomyService.Account.player(payer.getUniqueId()),
      EconomyService.Account.player(to.getUniqueId()),
      currency(),
      parsed.getAsLong(),
      JournalEvent.Actor.sender(payer),
      "/pay " + recipient + " " + raw);
    switch (result.status()) {
      case OK:
        // fromBalance is the payer's balance after the transfer.
        say(payer, "success", Component.translatable("w-economy.pay.sent",
          net.kyori.adventure.text.minimessage.translation.Argument.string("amount", money(parsed.getAsLong())),
          net.kyori.adventure.text.minimessage.translation.Argument.string("player", recipient),
          net.kyori.adventure.text.minimessage.translation.Argument.string("balance", money(result.fromBalance()))));
        // Null when the recipient is offline. They still receive the money, just without a
        // message.
        Player online = to.getPlayer();
        if (online != null) {
          say(online, "money", Component.translatable("w-economy.pay.received",
            net.kyori.adventure.text.minimessage.translation.Argument.string("amount", money(parsed.getAsLong())),
            net.kyori.adventure.text.minimessage.translation.Argument.string("player", payer.getName())));
        }
        return Command.SINGLE_SUCCESS;
      // Nothing moved. The payer is shown the balance the ledger reported.
      case INSUFFICIENT_FUNDS:
        say(payer, "error", Component.translatable("w-economy.pay.insufficient",
          net.kyori.adventure.text.minimessage.translation.Argument.string("balance", money(result.fromBalance()))));
        return 0;
      case TOO_LARGE:
        say(payer, "error", Component.translatable("w-economy.too-large",
          net.kyori.adventure.text.minimessage.translation.Argument.string("player", recipient)));
        return 0;
    }
    // A status without a case above ends here with no message.
    return 0;
  }

  /**
   * Entries come from ledger.top in the order it returns them, and rank is the position in that
   * list.
   */
  int baltop(CommandSender sender, int pageArg) {
    List<Map.Entry<UUID, Long>> top = ledger.top(currency());
    if (top.isEmpty()) {
      sender.sendMessage(Component.translatable("w-economy.baltop.empty"));
      return Command.SINGLE_SUCCESS;
    }
    // Ceiling division: 25 entries give (25 + 9) / 10 = 3 pages.
    int pages = (top.size() + PAGE - 1) / PAGE;
    // A page past the end shows the last page. Values below 1 can't arrive, because the argument
    // has a minimum of 1 and the bare command passes 1.
    int page = Math.min(pageArg, pages);

    sender.sendMessage(Component.translatable("w-economy.baltop.header",
      net.kyori.adventure.text.minimessage.translation.Argument.numeric("page", page),
      net.kyori.adventure.text.minimessage.translation.Argument.numeric("pages", pages)));

    // Page 3 of 25 entries runs i from 20 to 24, ranks 21 to 25. The first three ranks overall use
    // the separate top line key.
    for (int i = (page - 1) * PAGE; i < Math.min(top.size(), page * PAGE); i++) {
      UUID uuid = top.get(i).getKey();
      String known = Bukkit.getOfflinePlayer(uuid).getName();
      // With no known name, the UUID text is shown and also ends up in the click-to-suggest /pay
      // command.
      String name = known == null ? uuid.toString() : known;
      sender.sendMessage(Component.translatable(i < 3 ? "w-economy.baltop.line.top"
          : "w-economy.baltop.line",
        net.kyori.adventure.text.minimessage.translation.Argument.numeric("rank", i + 1),
        net.kyori.adventure.text.minimessage.translation.Argument.string("player", name),
        net.kyori.adventure.text.minimessage.translation.Argument.string("balance",
            money(top.get(i).getValue())),
        net.kyori.adventure.text.minimessage.translation.Argument.tag("pay",
            net.kyori.adventure.text.minimessage.tag.Tag.styling(
                net.kyori.adventure.text.event.ClickEvent.suggestCommand("/pay " + name + " ")))));
    }

    // one row with clickable buttons for the neighbouring pages that exist
    List<Component> turns = new java.util.ArrayList<>();
    // Buttons appear only for pages that exist: page 1 of 3 gets just "next", and a single page
    // gets no row at all.
    if (page > 1) {
      turns.add(pageButton("previous", page - 1));
    }
    if (page < pages) {
      turns.add(pageButton("next", page + 1));
    }
    if (!turns.isEmpty()) {
      sender.sendMessage(Component.join(net.kyori.adventure.text.JoinConfiguration.separator(
        Component.text("   ")), turns));
    }
    return Command.SINGLE_SUCCESS;
  }

  /**
   * Clicking runs /baltop with that page number, which goes back through the same permission
   * check.
   */
  private static Component pageButton(String which, int page) {
    return Component.translatable("w-economy.baltop." + which,
        net.kyori.adventure.text.minimessage.translation.Argument.numeric("page", page))
        .clickEvent(net.kyori.adventure.text.event.ClickEvent.runCommand("/baltop " + page));
  }

  /** Sends a message and plays the sound for {@code key} through {@link SoundService}. */
  private void say(net.kyori.adventure.audience.Audience to, String key, Component message) {
    to.sendMessage(message);
    // The key picks both the sound and the kind of message: error, success or money.
    sounds.play(to, key);
  }

  /**
   * Give moves money from the WORLD account to the player and take moves it back. Any other op,
   * and only set is registered, overwrites the balance.
   */
  int eco(CommandSender sender, String op, String name, String raw) {
    OfflinePlayer player = find(sender, name);
    if (player == null) {
      return 0;
    }
    // only `/eco set` may write zero
    OptionalLong parsed = amount(sender, raw, op.equals("set"));
    if (parsed.isEmpty()) {
      return 0;
    }
    // Falls back to the typed name when the cached player has no stored name.
    String target = name(player, name);
    EconomyService.Account account = EconomyService.Account.player(player.getUniqueId());
    JournalEvent.Actor actor = JournalEvent.Actor.sender(sender);
    // The journal records the command as typed, amount text included.
    String command = "/eco " + op + " " + target + " " + raw;
    EconomyService.Result result = switch (op) {
      case "give" -> ledger.transfer(EconomyService.Account.WORLD, account,
          currency(), parsed.getAsLong(), actor, command);
      case "take" -> ledger.transfer(account, EconomyService.Account.WORLD,
          currency(), parsed.getAsLong(), actor, command);
      default -> ledger.set(account, currency(), parsed.getAsLong(), actor, command);
    };
    switch (result.status()) {
      // Covers OK and any status not listed below. The balance shown is read again from the
      // ledger, not taken from the result.
      default -> {
        say(sender, "success", Component.translatable("w-economy.eco.done",
          net.kyori.adventure.text.minimessage.translation.Argument.string("player", target),
          net.kyori.adventure.text.minimessage.translation.Argument.string("balance",
              money(balance(player.getUniqueId())))));
        return Command.SINGLE_SUCCESS;
      }
      // Take asked for more than the player holds, and the ledger's reported balance is shown.
      case INSUFFICIENT_FUNDS -> {
        say(sender, "error", Component.translatable("w-economy.eco.insufficient",
          net.kyori.adventure.text.minimessage.translation.Argument.string("player", target),
          net.kyori.adventure.text.minimessage.translation.Argument.string("balance",
              money(result.fromBalance()))));
        return 0;
      }
      case TOO_LARGE -> {
        say(sender, "error", Component.translatable("w-economy.too-large",
          net.kyori.adventure.text.minimessage.translation.Argument.string("player", target)));
        return 0;
      }
    }
  }

  /** Runs the work through the async scheduler, off the calling thread. */
  private int async(Runnable work) {
    scheduler.runAsync(work);
    // The 1 only means the job was queued. Success or failure is reported by the job itself.
    return Command.SINGLE_SUCCESS; // messages go out when it finishes
  }

  /**
   * The log line is the summary rendered through the global translator in English and flattened to
   * plain text, prefixed with the sender's name.
   */
  private void replyAndLog(CommandSender sender, Component summary) {
    // logged as plain English text
    log.info(sender.getName() + ": "
        + net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText()
            .serialize(net.kyori.adventure.translation.GlobalTranslator.render(summary,
                java.util.Locale.ENGLISH)));
    // the console already sees the log line
    if (!(sender instanceof ConsoleCommandSender)) {
      sender.sendMessage(summary);
    }
  }

  /**
   * From the async scheduler: a player's name is read from Bukkit's offline
   * player cache.
   */
  JsonBalances.Exported exportNow(CommandSender sender) {
    try {
      // The current instant and a UUID-to-name lookup are passed in. Names missing from the cache
      // reach JsonBalances as null.
      JsonBalances.Exported result = JsonBalances.export(ledger, exports, Instant.now(),
        id -> Bukkit.getOfflinePlayer(id).getName());
      replyAndLog(sender, Component.translatable("w-economy.export.done",
        net.kyori.adventure.text.minimessage.translation.Argument.numeric("count", result.count()),
        net.kyori.adventure.text.minimessage.translation.Argument.string("total", money(result.total())),
        net.kyori.adventure.text.minimessage.translation.Argument.string("path",
            result.file().toString()),
        net.kyori.adventure.text.minimessage.translation.Argument.string("file",
            result.file().getFileName().toString())));
      return result;
    } catch (IOException e) {
      replyAndLog(sender, Component.translatable("w-economy.export.failed",
        net.kyori.adventure.text.minimessage.translation.Argument.string("path", exports.toString()),
        net.kyori.adventure.text.minimessage.translation.Argument.string("error",
            String.valueOf(e.getMessage()))));
      return null;
    }
  }

  /**
   * From the async scheduler. A file that can't be read aborts the run before
   * anything is applied.
   */
  EssentialsImport.Report importJsonNow(CommandSender sender, String name, boolean dryRun) {
    // The argument is a single word and must end in .json. Checking that it is an existing regular
    // file stops the run before anything is read.
    Path file = exports.resolve(name);
    // only an existing .json file in the exports folder is read
    if (!name.endsWith(".json") || !Files.isRegularFile(file)) {
      say(sender, "error", Component.translatable("w-economy.import.no-file",
        net.kyori.adventure.text.minimessage.translation.Argument.string("file", name),
        net.kyori.adventure.text.minimessage.translation.Argument.string("path",
            exports.toString())));
      return null;
    }
    return importFrom(sender, dryRun, name, file, "/eco import json " + name,
      () -> JsonBalances.read(file, currency()));
  }

  /**
   * From the async scheduler: reading every player file is work that must not
   * land on a server tick.
   */
  EssentialsImport.Report importNow(CommandSender sender, boolean dryRun) {
    // A missing EssentialsX folder stops the run before importFrom is reached.
    if (!Files.isDirectory(essentials)) {
      say(sender, "error", Component.translatable("w-economy.import.missing",
        net.kyori.adventure.text.minimessage.translation.Argument.string("path", essentials.toString())));
      return null;
    }
    return importFrom(sender, dryRun, "EssentialsX", essentials, "/eco import essentials",
      () -> EssentialsImport.read(essentials, currency()));
  }

  /**
   * The parts of a run that a dry run and a real run share: what the file
   * contains, what replacing would change, and whether any of it happens.
   */
  private EssentialsImport.Report importFrom(
      CommandSender sender, boolean dryRun, String source, Path location, String command,
      Reader read) {
    // Order matters: read everything, count changes against the current ledger, apply only for a
    // real run, then report. A read failure returns null before any balance is touched.
    EssentialsImport.Report report;
    try {
      report = read.read();
    } catch (IOException e) {
      say(sender, "error", Component.translatable("w-economy.import.read-failed",
        net.kyori.adventure.text.minimessage.translation.Argument.string("path",
            location.toString()),
        net.kyori.adventure.text.minimessage.translation.Argument.string("error",
            String.valueOf(e.getMessage()))));
      return null;
    }

    // Compared before the import lands, or every row would already match itself.
    Map.Entry<Integer, Integer> changes = EssentialsImport.changes(ledger, report);
    if (!dryRun) {
      // A dry run skips only this step. The counts and problems it reports are the same ones a
      // real run would show.
      EssentialsImport.apply(ledger, report, JournalEvent.Actor.sender(sender), command);
    }

    replyAndLog(sender, Component.translatable(
      dryRun ? "w-economy.import.dry-run" : "w-economy.import.done",
      net.kyori.adventure.text.minimessage.translation.Argument.string("source", source),
      net.kyori.adventure.text.minimessage.translation.Argument.numeric("count", report.rows().size()),
      net.kyori.adventure.text.minimessage.translation.Argument.string("total", money(report.total())),
      net.kyori.adventure.text.minimessage.translation.Argument.numeric("changes", changes.getKey()),
      net.kyori.adventure.text.minimessage.translation.Argument.numeric("replaced", changes.getValue())));
    sender.sendMessage(Component.translatable("w-economy.import.fields",
      net.kyori.adventure.text.minimessage.translation.Argument.string("mapped", report.mapped()),
      net.kyori.adventure.text.minimessage.translation.Argument.string("unmapped", report.unmapped())));
    // the console gets every problem, anyone else the first PROBLEMS_SHOWN
    var problems = report.problems();
    // With 25 problems a player sees 10 plus a line saying 15 more, while the console lists all
    // 25.
    int shown = sender instanceof ConsoleCommandSender ? problems.size()
        : Math.min(problems.size(), PROBLEMS_SHOWN);
    for (var problem : problems.subList(0, shown)) {
      sender.sendMessage(Component.translatable("w-economy.import.problem." + problem.key(),
        net.kyori.adventure.text.minimessage.translation.Argument.string("file", problem.file()),
        net.kyori.adventure.text.minimessage.translation.Argument.string("field", report.field()),
        net.kyori.adventure.text.minimessage.translation.Argument.string("money", problem.money()),
        net.kyori.adventure.text.minimessage.translation.Argument.string("rounded",
            problem.detail())));
    }
    if (shown < problems.size()) {
      sender.sendMessage(Component.translatable("w-economy.import.more",
        net.kyori.adventure.text.minimessage.translation.Argument.numeric("count",
            problems.size() - shown)));
    }
    return report;
  }

  /**
   * Cap on import problem lines shown to anyone other than the console.
   */
  static final int PROBLEMS_SHOWN = 10;

  /** An import source: one run reads files, the other reads back a snapshot. */
  private interface Reader {
    /**
     * Lets the JSON and EssentialsX paths share importFrom. An IOException thrown here is caught
     * and reported there.
     */
    EssentialsImport.Report read() throws IOException;
  }
}
