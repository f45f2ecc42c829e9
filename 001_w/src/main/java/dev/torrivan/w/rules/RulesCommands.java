/*
 * Builds the Brigadier command trees for /rules with its preset branch, /pvp, /withdraw and the
 * admin /revive, and binds each branch to a handler in this class. Every root node, and the preset
 * branch, is gated by a permission predicate checked against the sender. Handlers read the current
 * config through the supplier, call into Pvp, CombatTag, Lifesteal, Deaths and the economy, and
 * answer through say, which pairs a message with a sound cue. Preset application is asynchronous:
 * the future's outcome is reported later through the scheduler. Every handler returns 1 whether or
 * not the action succeeded.
 */
package dev.torrivan.w.rules;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.LiteralCommandNode;

import dev.torrivan.w.api.EconomyService;
import dev.torrivan.w.api.JournalEvent;
import dev.torrivan.w.api.SoundService;
import dev.torrivan.w.api.WScheduler;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.translation.Argument;

import org.bukkit.Bukkit;
import org.bukkit.GameRules;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /rules, the presets and the player verbs — /pvp, /withdraw for hearts, the admin revive. The
 * lines of /rules are built from what is actually in force.
 */
final class RulesCommands {

    /**
     * Read through get() on each command, so every call sees whatever config the supplier
     * currently returns.
     */
    private final Supplier<RulesConfig> config;
    private final Pvp pvp;
    private final Deaths deaths;
    private final CombatTag combatTag;
    private final Lifesteal lifesteal;
    private final Supplier<EconomyService> economy;
    private final WScheduler scheduler;
    /**
     * Completes with TRUE when the preset took effect; presetApply treats FALSE, null or an
     * exceptional completion as a failure.
     */
    private final Function<RulesConfig, CompletableFuture<Boolean>> applyPreset;
    private final SoundService sounds;

    /**
     * combatTag may be null, since pvp checks it before use; the other collaborators are used
     * without a null check.
     */
    RulesCommands(
            Supplier<RulesConfig> config,
            Pvp pvp,
            Deaths deaths,
            CombatTag combatTag,
            Lifesteal lifesteal,
            Supplier<EconomyService> economy,
            WScheduler scheduler,
            Function<RulesConfig, CompletableFuture<Boolean>> applyPreset,
            SoundService sounds) {
        this.sounds = sounds;
        this.config = config;
        this.pvp = pvp;
        this.deaths = deaths;
        this.combatTag = combatTag;
        this.lifesteal = lifesteal;
        this.economy = economy;
        this.scheduler = scheduler;
        this.applyPreset = applyPreset;
    }

    /**
     * Builds four root nodes; the preset branch is assembled first and then attached under /rules.
     */
    List<LiteralCommandNode<CommandSourceStack>> nodes() {
        // The admin permission sits on the preset branch itself, so plain /rules needs only
        // w.rules.rules while every preset subcommand needs w.rules.admin.
        var preset =
                Commands.literal("preset").requires(permission("w.rules.admin"));
        // One literal per preset name: "/rules preset <name>" previews and "/rules preset <name>
        // apply" applies; each lambda captures its own name.
        for (String name : RulesPresets.names()) {
            preset.then(
                    Commands.literal(name)
                            .executes(ctx -> presetInfo(ctx.getSource().getSender(), name))
                            .then(
                                    Commands.literal("apply")
                                            .executes(
                                                    ctx ->
                                                            presetApply(
                                                                    ctx.getSource().getSender(),
                                                                    name))));
        }
        // /withdraw with no argument withdraws one heart; an explicit hearts value outside 1..20
        // is rejected by Brigadier before withdraw runs.
        return List.of(
                Commands.literal("rules")
                        .requires(permission("w.rules.rules"))
                        .executes(ctx -> rules(ctx.getSource().getSender()))
                        .then(preset)
                        .build(),
                Commands.literal("pvp")
                        .requires(permission("w.rules.pvp"))
                        .executes(ctx -> pvp(ctx.getSource().getSender(), null))
                        .then(
                                Commands.literal("on")
                                        .executes(ctx -> pvp(ctx.getSource().getSender(), true)))
                        .then(
                                Commands.literal("off")
                                        .executes(ctx -> pvp(ctx.getSource().getSender(), false)))
                        .build(),
                Commands.literal("withdraw")
                        .requires(permission("w.rules.withdraw"))
                        .executes(ctx -> withdraw(ctx.getSource().getSender(), 1))
                        .then(
                                Commands.argument(
                                        "hearts", IntegerArgumentType.integer(1, 20))
                                        .executes(
                                                ctx ->
                                                        withdraw(
                                                                ctx.getSource().getSender(),
                                                                IntegerArgumentType.getInteger(
                                                                        ctx, "hearts"))))
                        .build(),
                Commands.literal("revive")
                        .requires(permission("w.rules.admin"))
                        .then(
                                Commands.argument("player", StringArgumentType.word())
                                        .suggests(
                                                (ctx, builder) -> {
                                                    // online player names matching the typed prefix
                                                    String rem = builder.getRemainingLowerCase();
                                                    // Comparison is on lower-cased names, so typing "st"
                                                    // or "St" both suggest "Steve", while the suggestion
                                                    // keeps the player's real capitalisation.
                                                    for (var online : Bukkit.getOnlinePlayers()) {
                                                        if (online.getName()
                                                                .toLowerCase(Locale.ROOT)
                                                                .startsWith(rem)) {
                                                            builder.suggest(online.getName());
                                                        }
                                                    }
                                                    // The suggestions are already complete, so the
                                                    // future is returned finished.
                                                    return builder.buildFuture();
                                                })
                                        .executes(
                                                ctx ->
                                                        revive(
                                                                ctx.getSource().getSender(),
                                                                StringArgumentType.getString(
                                                                        ctx, "player"))))
                        .build());
    }

    /**
     * Evaluated each time Brigadier checks the node, so permission changes apply without
     * rebuilding the tree.
     */
    private static Predicate<CommandSourceStack> permission(String node) {
        return source -> source.getSender().hasPermission(node);
    }

    /** The rules in force, as lines for the given sender. */
    List<Component> lines(CommandSender sender) {
        // Taken once so every line comes from the same config, even if the supplier changes while
        // the list is built.
        RulesConfig current = config.get();
        // Console and other non-player senders get the configured defaults; a player gets their
        // own state.
        Player player = sender instanceof Player p ? p : null;
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("w-rules.rules.header"));

        switch (current.pvp().mode()) {
            case ON -> lines.add(Component.translatable("w-rules.rules.pvp.on"));
            case OFF -> lines.add(Component.translatable("w-rules.rules.pvp.off"));
            // For a player this shows their actual choice via pvp.on, which may read the
            // persistent data container if the player is not cached yet.
            case CHOICE ->
                    lines.add(
                            player == null
                                    ? Component.translatable(
                                    current.pvp().onByDefault()
                                            ? "w-rules.rules.pvp.choice-default-on"
                                            : "w-rules.rules.pvp.choice-default-off")
                                    : Component.translatable(
                                    "w-rules.rules.pvp.choice",
                                    Argument.component(
                                            "state",
                                            Component.translatable(
                                                    pvp.on(player)
                                                            ? "w-rules.pvp.state.on"
                                                            : "w-rules.pvp.state.off"))));
        }

        // A player's keep mode comes from Deaths, which may differ from the configured mode; a
        // sender without a world falls back to the config.
        RulesConfig.KeepMode keep = player == null ? current.keepInventory().mode() : deaths.keepMode(player);
        if (keep == RulesConfig.KeepMode.VANILLA) {
            // True only for a player whose world has keepInventory set to TRUE;
            // Boolean.TRUE.equals turns a null rule value into false.
            boolean rule =
                    player != null
                            && Boolean.TRUE.equals(
                            player.getWorld()
                                    .getGameRuleValue(
                                            GameRules.KEEP_INVENTORY));
            // Three outcomes: a non-player sees the generic vanilla line, a player sees everything
            // or nothing depending on their world's rule.
            lines.add(
                    Component.translatable(
                            player == null
                                    ? "w-rules.rules.keep.vanilla"
                                    : rule
                                    ? "w-rules.rules.keep.everything"
                                    : "w-rules.rules.keep.nothing"));
        } else {
            // The key is the enum name lower-cased, so every non-VANILLA KeepMode constant needs a
            // matching w-rules.rules.keep.* translation.
            lines.add(
                    Component.translatable("w-rules.rules.keep." + keep.name().toLowerCase(Locale.ROOT)));
        }

        RulesConfig.DeathPenalty penalty = current.deathPenalty();
        // The economy is only looked up when a money penalty exists; a zero percent or a null
        // service omits the penalty line.
        EconomyService eco = penalty.moneyPercent() == 0 ? null : economy.get();
        if (eco != null) {
            // A positive maximum adds the formatted cap to the line; zero or less shows the
            // percent alone.
            long max = Deaths.max(penalty, eco.currency());
            lines.add(
                    max > 0
                            ? Component.translatable(
                            "w-rules.rules.penalty.max",
                            Argument.numeric("percent", penalty.moneyPercent()),
                            Argument.string("max", eco.currency().format(max)))
                            : Component.translatable(
                            "w-rules.rules.penalty", Argument.numeric("percent", penalty.moneyPercent())));
        }

        // No combat line at all when tagging is off; otherwise the key depends on whether logging
        // out in combat kills.
        if (current.combatTag().enabled()) {
            lines.add(
                    Component.translatable(
                            current.combatTag().killOnLogout()
                                    ? "w-rules.rules.combat"
                                    : "w-rules.rules.combat.no-kill",
                            Argument.numeric("seconds", current.combatTag().durationSeconds())));
        }

        // Shows hearts gained per kill and the heart cap, only while lifesteal is enabled.
        if (current.lifesteal().enabled()) {
            lines.add(
                    Component.translatable(
                            "w-rules.rules.lifesteal",
                            Argument.numeric("gain", current.lifesteal().heartsPerKill()),
                            Argument.numeric("max", current.lifesteal().maxHearts())));
        }
        return lines;
    }

    private int rules(CommandSender sender) {
        // Each line is sent as its own message, in the order lines built them.
        lines(sender).forEach(sender::sendMessage);
        return 1;
    }

    private int presetInfo(CommandSender sender, String name) {
        // The apply tag suggests the apply command into the chat box instead of running it, so
        // applying still takes a deliberate send.
        sender.sendMessage(
                Component.translatable(
                        "w-rules.preset.preview",
                        Argument.string("preset", name),
                        Argument.tag(
                                "apply",
                                Tag.styling(ClickEvent.suggestCommand("/rules preset " + name + " apply")))));
        return 1;
    }

    private int presetApply(CommandSender sender, String name) {
        // An empty result reports the unknown preset and stops before anything is applied.
        Optional<RulesConfig> preset = RulesPresets.get(name);
        if (preset.isEmpty()) {
            say(
                    sender,
                    "error",
                    Component.translatable("w-rules.preset.unknown", Argument.string("preset", name)));
            return 1;
        }
        // Returns right away; the command reports 1 before the outcome is known and the reply is
        // sent from the completion callback.
        applyPreset
                .apply(preset.get())
                .whenComplete(
                        (applied, failure) -> {
                            // Success needs both a normal completion and a TRUE result; any
                            // exception, FALSE or null reads as failure.
                            boolean ok = failure == null && Boolean.TRUE.equals(applied);
                            Runnable reply =
                                    () ->
                                            say(
                                                    sender,
                                                    ok ? "success" : "error",
                                                    Component.translatable(
                                                            ok ? "w-rules.preset.applied" : "w-rules.preset.failed",
                                                            Argument.string("preset", name)));
                            // The reply is handed to the scheduler rather than sent on whichever
                            // thread completed the future: per player when the sender is a player,
                            // globally otherwise.
                            if (sender instanceof Player player) {
                                scheduler.runFor(player, reply);
                            } else {
                                scheduler.runGlobal(reply);
                            }
                        });
        return 1;
    }

    /**
     * A null on means bare /pvp, which toggles the current state.
     */
    private int pvp(CommandSender sender, Boolean on) {
        if (!(sender instanceof Player player)) {
            say(sender, "error", Component.translatable("w-rules.players-only"));
            return 1;
        }
        switch (config.get().pvp().mode()) {
            case ON -> player.sendMessage(Component.translatable("w-rules.pvp.always-on"));
            case OFF -> player.sendMessage(Component.translatable("w-rules.pvp.always-off"));
            case CHOICE -> {
                // Explicit on/off wins; otherwise the inverse of the current state, so a player
                // currently in PvP toggles to off.
                boolean want = on != null ? on : !pvp.on(player);
                // Only leaving PvP is blocked during combat; turning it on skips this check, and a
                // null combatTag disables it entirely.
                if (!want && combatTag != null && combatTag.inCombat(player.getUniqueId())) {
                    say(
                            player,
                            "error",
                            Component.translatable(
                                    "w-rules.pvp.in-combat",
                                    Argument.numeric(
                                            "seconds", combatTag.remainingSeconds(player.getUniqueId()))));
                    return 1;
                }
                // Captured before choose, which updates the cached choice, so the result can be
                // told apart from a no-op.
                boolean was = pvp.on(player);
                // Remaining cooldown is rounded up: with 60 s configured and a change 59.2 s ago,
                // 0.8 s remain and choose returns 1.
                long wait = pvp.choose(player, want);
                if (wait > 0) {
                    say(player, "error", Component.translatable("w-rules.pvp.wait", Argument.numeric("seconds", wait)));
                } else if (want == was) {
                    player.sendMessage(
                            Component.translatable(want ? "w-rules.pvp.already-on" : "w-rules.pvp.already-off"));
                } else {
                    say(player, "success", Component.translatable(want ? "w-rules.pvp.now-on" : "w-rules.pvp.now-off"));
                }
            }
        }
        return 1;
    }

    /**
     * Lifesteal.withdraw returns a translation key describing the failure, or null once the hearts
     * were withdrawn.
     */
    private int withdraw(CommandSender sender, int amount) {
        if (!(sender instanceof Player player)) {
            say(sender, "error", Component.translatable("w-rules.players-only"));
            return 1;
        }
        String error = lifesteal.withdraw(player, amount);
        if (error != null) {
            say(player, "error", Component.translatable(error));
            return 1;
        }
        // The total is read after the withdrawal, so it reflects the hearts left.
        say(
                player,
                "success",
                Component.translatable(
                        "w-rules.lifesteal.withdraw.done",
                        Argument.numeric("amount", amount),
                        Argument.numeric("total", lifesteal.hearts(player.getUniqueId()))));
        return 1;
    }

    private int revive(CommandSender sender, String targetName) {
        // Refused outright while lifesteal is off, with a plain message and no sound cue.
        if (!config.get().lifesteal().enabled()) {
            sender.sendMessage(Component.translatable("w-rules.lifesteal.disabled"));
            return 1;
        }
        // An exact online match comes first; otherwise only a name the server already has cached
        // resolves, without any remote lookup.
        Player online = Bukkit.getPlayerExact(targetName);
        OfflinePlayer target =
                online != null ? online : Bukkit.getOfflinePlayerIfCached(targetName);
        if (target == null) {
            say(
                    sender,
                    "error",
                    Component.translatable(
                            "w-rules.lifesteal.revive.unknown", Argument.string("player", targetName)));
            return 1;
        }
        // The typed name stands in when the cached player has no name; the sender is recorded as
        // the journal actor.
        lifesteal.revive(
                target.getUniqueId(),
                target.getName() == null ? targetName : target.getName(),
                JournalEvent.Actor.sender(sender));
        // Confirms with the name as typed, not the stored capitalisation.
        say(
                sender,
                "success",
                Component.translatable("w-rules.lifesteal.revive.done", Argument.string("player", targetName)));
        return 1;
    }

    /** Sends the message and plays the matching sound cue. */
    private void say(CommandSender to, String cue, Component message) {
        // The cue names a sound ("error" or "success" in this class) that the sound service plays
        // to the same recipient.
        to.sendMessage(message);
        sounds.play(to, cue);
    }
}
