/*
 * Provides staff moderation and self-help tools as Brigadier command nodes, returned by nodes(),
 * together with Bukkit event listeners that enforce the resulting state. Each command execution
 * checks the staff config switch through off(), resolves a target by name, applies the change, and
 * tells the actor and target through the Feedback object. Most commands also notify staff holding
 * the notify permission and write a journal record through the store. Mute and vanish flags live
 * in Profiles keyed by UUID, and the chat, command, join, quit and mob-targeting listeners read
 * them back. Bans go to the server's profile ban list and are checked again at pre-login. The
 * readOnlyViewers set links /invsee to the inventory listeners: an entry is added when a viewer
 * opens a view without modify permission and removed on close or quit.
 */
package dev.torrivan.w.essentials;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.LiteralCommandNode;

import dev.torrivan.w.api.JournalEvent;
import dev.torrivan.w.api.WScheduler;

import io.papermc.paper.ban.BanListType;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.minimessage.translation.Argument;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.translation.GlobalTranslator;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectTypeCategory;

/** Staff tools: fly, heal, feed, gamemode, vanish, invsee, mutes, kicks and bans. */
final class Staff implements Listener {

    /**
     * Permission nodes that are read by other code, not command gates. VANISH_SEE lets a viewer
     * keep seeing vanished players. INVSEE_MODIFY turns an /invsee view from read-only into
     * editable. EXEMPT shields an online target from player-issued punishments. NOTIFY receives
     * the staff broadcast sent by notifyStaff.
     */
    static final String VANISH_SEE = "w.essentials.vanish.see";
    static final String INVSEE_MODIFY = "w.essentials.invsee.modify";
    static final String EXEMPT = "w.essentials.staff.exempt";
    static final String NOTIFY = "w.essentials.staff.notify";

    /** Commands a muted player may not use; a {@code minecraft:} prefix is stripped before the check. */
    private static final Set<String> MUTED_BLOCKS = Set.of(
            "me", "say", "teammsg", "tm", "msg", "tell", "w", "whisper", "m", "pm", "r", "reply");

    /**
     * Plugin handle passed to hidePlayer and showPlayer, so that a hide made by this plugin is
     * undone by the matching show.
     */
    private final Plugin host;
    /**
     * The config is read through the supplier on every call, so a reload of the staff enabled
     * switch applies to the next command or login without rebuilding the nodes.
     */
    private final Supplier<EssentialsConfig> config;
    private final Profiles profiles;
    private final EssentialsStore store;
    private final WScheduler scheduler;
    /**
     * Wall time in epoch milliseconds. All mute expiries and ban expiries are computed from it,
     * and it is compared with Profile.muted(now) and with ban expiration times.
     */
    private final LongSupplier clock;
    private final Feedback say;
    /** Players sitting in a modify-denied /invsee view (cleared when the view closes or they quit). */
    private final Set<UUID> readOnlyViewers = ConcurrentHashMap.newKeySet();

    /**
     * Only stores its collaborators. The nodes still have to be registered with the command
     * system, and the object registered as a listener, before any command or event reaches it.
     */
    Staff(Plugin host, Supplier<EssentialsConfig> config, Profiles profiles, EssentialsStore store,
            WScheduler scheduler, LongSupplier clockMillis, Feedback say) {
        this.host = host;
        this.config = config;
        this.profiles = profiles;
        this.store = store;
        this.scheduler = scheduler;
        this.clock = clockMillis;
        this.say = say;
    }

    /** If the player is staff-muted, say so (with countdown + reason) and return true. */
    boolean mutedNotice(Player p) {
        // The profile is looked up by UUID and asked whether it is muted at the current time. An
        // expired timed mute therefore counts as unmuted without anything clearing it.
        Profiles.Profile pr = profiles.get(p.getUniqueId());
        long now = clock.getAsLong();
        if (!pr.muted(now)) {
            return false;
        }
        // The notice carries the remaining time (or forever) and the reason, using the same
        // fragments as the mute command's own messages.
        say.no(p, Component.translatable("w-essentials.mute.notice",
                until(pr.mutedUntil(), now), reason(pr.muteReason())));
        return true;
    }

    /**
     * The vanish flag is read from the stored profile rather than from visibility state. It
     * therefore survives relogs and is available before the player is shown to anyone.
     */
    boolean vanished(UUID player) {
        return profiles.get(player).vanished();
    }

    // -- Shared argument fragments --------------------------------------------

    /** {@code time} argument: the remaining duration (rounded up to whole seconds), or `forever`. */
    private static ComponentLike until(long untilMillis, long now) {
        // Long.MAX_VALUE is the marker for a permanent mute or ban and is shown as forever. Any
        // other value is turned into remaining seconds, rounded up: 1500 ms left gives (1500 +
        // 999) / 1000 = 2, and exactly 1000 ms gives 1. A sub-second remainder therefore never
        // shows as zero.
        return Argument.component("time",
                untilMillis == Long.MAX_VALUE
                        ? Component.translatable("w-essentials.staff.forever")
                        : Component.translatable("w-essentials.staff.for",
                                Argument.string("time", Durations.format((untilMillis - now + 999) / 1000))));
    }

    /** {@code reason} argument: the given reason, or an explicit `no reason`. */
    private static ComponentLike reason(String reason) {
        // Null and whitespace-only reasons both show the no-reason text. The mute, kick, ban and
        // login screens therefore never render an empty reason.
        return Argument.component("reason", reason == null || reason.isBlank()
                ? Component.translatable("w-essentials.staff.no-reason")
                : Component.text(reason));
    }

    // -- Command nodes ---------------------------------------------------------

    List<LiteralCommandNode<CommandSourceStack>> nodes() {
        // Builds every staff command tree. Parent nodes require the base permission, and the
        // player-argument children require the .others variant where they exist. Permission gates
        // are set with requires, so senders without them never see the node. Every executes path
        // returns SINGLE_SUCCESS even when it refuses, because failures are reported as messages
        // instead.
        return List.of(
                selfOrOther("fly", "w.essentials.fly", this::fly),
                selfOrOther("heal", "w.essentials.heal", this::heal),
                selfOrOther("feed", "w.essentials.feed", this::feed),
                selfOrOther("vanish", "w.essentials.vanish", this::vanish),
                Commands.literal("gm")
                        .requires(perm("w.essentials.gamemode"))
                        .then(Commands.argument("mode", StringArgumentType.word())
                                .suggests((ctx, b) -> {
                                    // Suggestions are fixed and not filtered by what has been
                                    // typed. parseMode still accepts the short letters and numeric
                                    // ids that are not suggested here.
                                    for (String m : List.of("survival", "creative", "adventure", "spectator")) {
                                        b.suggest(m);
                                    }
                                    return b.buildFuture();
                                })
                                .executes(ctx -> gamemodeSelf(ctx, StringArgumentType.getString(ctx, "mode")))
                                .then(Commands.argument("player", StringArgumentType.word())
                                        .requires(perm("w.essentials.gamemode.others"))
                                        .suggests(Messaging.visiblePlayers(true))
                                        .executes(ctx -> gamemodeOther(ctx,
                                                StringArgumentType.getString(ctx, "mode")))))
                        .build(),
                gmShortcut("gmc", "creative"),
                gmShortcut("gms", "survival"),
                gmShortcut("gma", "adventure"),
                gmShortcut("gmsp", "spectator"),
                Commands.literal("invsee")
                        .requires(perm("w.essentials.invsee"))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests(Messaging.visiblePlayers(false))
                                .executes(ctx -> invsee(ctx.getSource().getSender(),
                                        StringArgumentType.getString(ctx, "player"), false))
                                .then(Commands.literal("ender")
                                        .executes(ctx -> invsee(ctx.getSource().getSender(),
                                                StringArgumentType.getString(ctx, "player"), true))))
                        .build(),
                Commands.literal("mute")
                        .requires(perm("w.essentials.mute"))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests(Messaging.visiblePlayers(false))
                                .executes(ctx -> mute(ctx.getSource().getSender(),
                                        StringArgumentType.getString(ctx, "player"), ""))
                                .then(Commands.argument("duration and reason", StringArgumentType.greedyString())
                                        .executes(ctx -> mute(ctx.getSource().getSender(),
                                                StringArgumentType.getString(ctx, "player"),
                                                StringArgumentType.getString(ctx, "duration and reason")))))
                        .build(),
                Commands.literal("unmute")
                        .requires(perm("w.essentials.mute"))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests(mutedPlayers())
                                .executes(ctx -> unmute(ctx.getSource().getSender(),
                                        StringArgumentType.getString(ctx, "player"))))
                        .build(),
                Commands.literal("kick")
                        .requires(perm("w.essentials.kick"))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests(Messaging.visiblePlayers(false))
                                .executes(ctx -> kick(ctx.getSource().getSender(),
                                        StringArgumentType.getString(ctx, "player"), null))
                                .then(Commands.argument("reason", StringArgumentType.greedyString())
                                        .executes(ctx -> kick(ctx.getSource().getSender(),
                                                StringArgumentType.getString(ctx, "player"),
                                                StringArgumentType.getString(ctx, "reason")))))
                        .build(),
                Commands.literal("ban")
                        .requires(perm("w.essentials.ban"))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests(Messaging.visiblePlayers(false))
                                .executes(ctx -> ban(ctx.getSource().getSender(),
                                        StringArgumentType.getString(ctx, "player"), 0, null))
                                .then(Commands.argument("reason", StringArgumentType.greedyString())
                                        .executes(ctx -> ban(ctx.getSource().getSender(),
                                                StringArgumentType.getString(ctx, "player"), 0,
                                                StringArgumentType.getString(ctx, "reason")))))
                        .build(),
                Commands.literal("tempban")
                        .requires(perm("w.essentials.ban"))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests(Messaging.visiblePlayers(false))
                                .then(Commands.argument("duration", StringArgumentType.word())
                                        .suggests((ctx, b) -> {
                                            // These durations are only suggestions. Any text that
                                            // Durations.parseSeconds accepts with a positive
                                            // result is allowed by tempban.
                                            for (String d : List.of("1h", "1d", "7d", "30d")) {
                                                b.suggest(d);
                                            }
                                            return b.buildFuture();
                                        })
                                        .executes(ctx -> tempban(ctx, null))
                                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                                .executes(ctx -> tempban(ctx,
                                                        StringArgumentType.getString(ctx, "reason"))))))
                        .build(),
                Commands.literal("unban")
                        .requires(perm("w.essentials.ban"))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(ctx -> unban(ctx.getSource().getSender(),
                                        StringArgumentType.getString(ctx, "player"))))
                        .build());
    }

    /**
     * Checks the permission on the underlying CommandSender at the moment the node is tested, not
     * at build time.
     */
    private static Predicate<CommandSourceStack> perm(String node) {
        return src -> src.getSender().hasPermission(node);
    }

    /** A command that works on yourself by default, or on another player with the `.others` variant. */
    private LiteralCommandNode<CommandSourceStack> selfOrOther(String literal, String perm,
            BiFunction<CommandSender, Player, Integer> action) {
        // The bare literal acts on the sender. The player child requires perm + ".others", for
        // example w.essentials.heal.others, and acts on a named visible online player.
        return Commands.literal(literal).requires(perm(perm))
                .executes(ctx -> {
                    CommandSender sender = ctx.getSource().getSender();
                    // The config switch is checked before the sender type, so a disabled module
                    // reports disabled even to the console.
                    if (off(sender)) {
                        return Command.SINGLE_SUCCESS;
                    }
                    // Sender and target are the same Player here. tell() then sends only the self
                    // message.
                    if (sender instanceof Player p) {
                        return action.apply(sender, p);
                    }
                    say.no(sender, Component.translatable("w-essentials.players-only"));
                    return Command.SINGLE_SUCCESS;
                })
                .then(Commands.argument("player", StringArgumentType.word())
                        .requires(perm(perm + ".others"))
                        .suggests(Messaging.visiblePlayers(true))
                        .executes(ctx -> {
                            CommandSender sender = ctx.getSource().getSender();
                            if (off(sender)) {
                                return Command.SINGLE_SUCCESS;
                            }
                            // online() has already reported an offline or hidden name, so null
                            // only ends the command.
                            Player target = online(sender, StringArgumentType.getString(ctx, "player"));
                            return target == null ? Command.SINGLE_SUCCESS : action.apply(sender, target);
                        }))
                .build();
    }

    /**
     * /gmc, /gms, /gma and /gmsp pass a fixed mode string into the same self and other paths as
     * /gm. They share its permissions and its parseMode check.
     */
    private LiteralCommandNode<CommandSourceStack> gmShortcut(String literal, String mode) {
        LiteralArgumentBuilder<CommandSourceStack> b = Commands.literal(literal)
                .requires(perm("w.essentials.gamemode"))
                .executes(ctx -> gamemodeSelf(ctx, mode));
        b.then(Commands.argument("player", StringArgumentType.word())
                .requires(perm("w.essentials.gamemode.others"))
                .suggests(Messaging.visiblePlayers(true))
                .executes(ctx -> gamemodeOther(ctx, mode)));
        return b.build();
    }

    /** Names of players with an active mute. */
    private SuggestionProvider<CommandSourceStack> mutedPlayers() {
        // Offers names of every profile whose mute is active now, matched case-insensitively
        // against the typed prefix. Players whose name the server does not know (getName null) are
        // skipped.
        return (ctx, builder) -> {
            // One timestamp is taken per suggestion request, so every profile is judged against
            // the same moment.
            long now = clock.getAsLong();
            String rem = builder.getRemainingLowerCase();
            profiles.all().forEach((id, pr) -> {
                if (!pr.muted(now)) {
                    return;
                }
                String name = Bukkit.getOfflinePlayer(id).getName();
                if (name != null && name.toLowerCase(Locale.ROOT).startsWith(rem)) {
                    builder.suggest(name);
                }
            });
            return builder.buildFuture();
        };
    }

    // -- Plumbing ---------------------------------------------------------------

    private boolean off(CommandSender sender) {
        // When the staff section is enabled nothing is sent and the caller continues. Otherwise
        // the sender gets the disabled line and the caller must stop.
        if (config.get().staff().enabled()) {
            return false;
        }
        say.no(sender, Component.translatable("w-essentials.disabled"));
        return true;
    }

    /** Visible-player target or a `player offline` line. */
    private Player online(CommandSender sender, String name) {
        // Messaging.visible decides what counts as visible to this sender. A player hidden from
        // the sender is reported as offline, just like one who is not connected.
        Player target = Messaging.visible(sender, name);
        if (target == null) {
            say.no(sender, Component.translatable("w-essentials.player-offline",
                    Argument.string("player", name)));
        }
        return target;
    }

    /** Visible online player, else a cached offline player, else an `unknown player` line. */
    private OfflinePlayer known(CommandSender sender, String name) {
        // Punitive commands that may target offline players use this lookup. A visible online
        // player is preferred; otherwise the server's cached offline profile is used. An uncached
        // name gives null after the unknown-player line is sent.
        Player online = Messaging.visible(sender, name);
        if (online != null) {
            return online;
        }
        OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(name);
        if (cached == null) {
            say.no(sender, Component.translatable("w-essentials.player-unknown",
                    Argument.string("player", name)));
        }
        return cached;
    }

    /**
     * Falls back to the UUID string for offline profiles with no known name, so staff messages and
     * journal causes always carry an identifier.
     */
    private static String name(OfflinePlayer p) {
        return p.getName() == null ? p.getUniqueId().toString() : p.getName();
    }

    /** Guard for punitive commands: no self, and `.exempt` players off limits to players. */
    private boolean refused(CommandSender sender, OfflinePlayer target) {
        // Self-targeting is refused only when the sender is a player with the same UUID. The
        // console never matches.
        if (sender instanceof Player p && p.getUniqueId().equals(target.getUniqueId())) {
            say.no(sender, Component.translatable("w-essentials.staff.self"));
            return true;
        }
        // The exempt check needs the target online, because permissions are read from the live
        // Player. It applies only when the sender is a player, so the console can still punish
        // exempt players, and offline exempt players are not protected.
        Player online = target.getPlayer();
        if (sender instanceof Player && online != null && online.hasPermission(EXEMPT)) {
            say.no(sender, Component.translatable("w-essentials.staff.exempt",
                    Argument.string("player", name(target))));
            return true;
        }
        return false;
    }

    /** Acknowledge the actor, and tell `.notify` staff + console. */
    private void notifyStaff(CommandSender actor, Component message) {
        // The actor gets the acknowledgement, and other online players with the notify permission
        // get the same component. The actor is skipped in the loop so they are not told twice.
        say.ok(actor, message);
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!p.equals(actor) && p.hasPermission(NOTIFY)) {
                p.sendMessage(message);
            }
        }
        // A console copy is sent only for player actors. When the actor is not a player, no extra
        // console line is added.
        if (actor instanceof Player) {
            Bukkit.getConsoleSender().sendMessage(message);
        }
    }

    private void journal(String action, CommandSender sender, OfflinePlayer target, String cause,
            String before, String after) {
        // Every record gets the essentials.staff. prefix plus the action, with the sender as
        // actor. A null target gives a record with no player actor. Most callers pass null for the
        // before state, and only gamemode records both sides.
        store.record("essentials.staff." + action, JournalEvent.Actor.sender(sender),
                target == null ? null : JournalEvent.Actor.player(target), cause, before, after);
    }

    private void tell(CommandSender sender, Player target, Component toSender, Component toTarget) {
        // When staff act on themselves, only the self-phrased message is sent. This avoids sending
        // two messages to one recipient.
        if (target.equals(sender)) {
            say.ok(sender, toTarget);
        } else {
            say.ok(sender, toSender);
            say.ok(target, toTarget);
        }
    }

    // -- fly / heal / feed ---------------------------------------------------

    private int fly(CommandSender sender, Player target) {
        // The toggle, the messages and the journal record are all handed to Threads.onThreadOf
        // together with the target. The toggle therefore reads getAllowFlight and writes the new
        // value inside the same block.
        Threads.onThreadOf(scheduler, target, () -> {
            // The new state is the inverse of the current allow-flight flag. Running the command
            // twice restores the original state.
            boolean on = !target.getAllowFlight();
            target.setAllowFlight(on);
            // Turning flight off also clears the flying state, not just the permission to fly.
            if (!on) {
                target.setFlying(false);
            }
            String state = on ? "on" : "off";
            tell(sender, target,
                    Component.translatable("w-essentials.fly." + state, Argument.string("player", target.getName())),
                    Component.translatable("w-essentials.fly." + state + "-self"));
            journal("fly", sender, target, "/fly " + target.getName(), null,
                    EssentialsStore.json("fly", Boolean.toString(on)));
        });
        return Command.SINGLE_SUCCESS;
    }

    private int heal(CommandSender sender, Player target) {
        Threads.onThreadOf(scheduler, target, () -> {
            // Health is set to the MAX_HEALTH attribute value. If the player has no such attribute
            // instance, it falls back to 20.0.
            var max = target.getAttribute(Attribute.MAX_HEALTH);
            target.setHealth(max == null ? 20.0 : max.getValue());
            target.setFoodLevel(20);
            target.setSaturation(10.0f);
            target.setExhaustion(0.0f);
            target.setFireTicks(0);
            // Only effects whose type falls in the HARMFUL category are removed. Beneficial and
            // neutral effects are kept.
            for (var effect : target.getActivePotionEffects()) {
                if (effect.getType().getCategory() == PotionEffectTypeCategory.HARMFUL) {
                    target.removePotionEffect(effect.getType());
                }
            }
            tell(sender, target,
                    Component.translatable("w-essentials.heal.done", Argument.string("player", target.getName())),
                    Component.translatable("w-essentials.heal.self"));
            journal("heal", sender, target, "/heal " + target.getName(), null, null);
        });
        return Command.SINGLE_SUCCESS;
    }

    private int feed(CommandSender sender, Player target) {
        // Sets the same hunger values as heal (food 20, saturation 10, exhaustion 0) but leaves
        // health, fire and effects alone.
        Threads.onThreadOf(scheduler, target, () -> {
            target.setFoodLevel(20);
            target.setSaturation(10.0f);
            target.setExhaustion(0.0f);
            tell(sender, target,
                    Component.translatable("w-essentials.feed.done", Argument.string("player", target.getName())),
                    Component.translatable("w-essentials.feed.self"));
            journal("feed", sender, target, "/feed " + target.getName(), null, null);
        });
        return Command.SINGLE_SUCCESS;
    }

    // -- gamemode --------------------------------------------------------------

    /** Mode name, short letter or numeric id; {@code null} when unknown. */
    static GameMode parseMode(String text) {
        // Input is lowercased with Locale.ROOT, so "SP", "Sp" and "sp" all give SPECTATOR.
        // Anything not listed gives null, and gamemode() reports that as an unknown mode.
        return switch (text.toLowerCase(Locale.ROOT)) {
            case "0", "s", "survival" -> GameMode.SURVIVAL;
            case "1", "c", "creative" -> GameMode.CREATIVE;
            case "2", "a", "adventure" -> GameMode.ADVENTURE;
            case "3", "sp", "spectator" -> GameMode.SPECTATOR;
            default -> null;
        };
    }

    /**
     * The mode text is passed through unparsed. Validation happens in gamemode(), after the sender
     * type check.
     */
    private int gamemodeSelf(CommandContext<CommandSourceStack> ctx, String modeText) {
        CommandSender sender = ctx.getSource().getSender();
        if (off(sender)) {
            return Command.SINGLE_SUCCESS;
        }
        if (sender instanceof Player p) {
            return gamemode(sender, p, modeText);
        }
        say.no(sender, Component.translatable("w-essentials.players-only"));
        return Command.SINGLE_SUCCESS;
    }

    /**
     * The target is resolved before the mode is parsed. A bad player name is therefore reported
     * even when the mode text is also invalid.
     */
    private int gamemodeOther(CommandContext<CommandSourceStack> ctx, String modeText) {
        CommandSender sender = ctx.getSource().getSender();
        if (off(sender)) {
            return Command.SINGLE_SUCCESS;
        }
        Player target = online(sender, StringArgumentType.getString(ctx, "player"));
        return target == null ? Command.SINGLE_SUCCESS : gamemode(sender, target, modeText);
    }

    private int gamemode(CommandSender sender, Player target, String modeText) {
        // An unknown mode is rejected before any work is handed off, so nothing is changed or
        // journaled for it.
        GameMode mode = parseMode(modeText);
        if (mode == null) {
            say.no(sender, Component.translatable("w-essentials.gamemode.unknown",
                    Argument.string("mode", modeText)));
            return Command.SINGLE_SUCCESS;
        }
        Threads.onThreadOf(scheduler, target, () -> {
            // The previous mode is read inside the handed-off block, just before the change. The
            // journal's before and after values therefore describe the same transition, for
            // example SURVIVAL to CREATIVE.
            GameMode before = target.getGameMode();
            target.setGameMode(mode);
            Component modeName = Component.translatable(mode.translationKey());
            tell(sender, target,
                    Component.translatable("w-essentials.gamemode.set", Argument.string("player", target.getName()),
                            Argument.component("mode", modeName)),
                    Component.translatable("w-essentials.gamemode.self", Argument.component("mode", modeName)));
            journal("gamemode", sender, target,
                    "/gm " + mode.name().toLowerCase(Locale.ROOT) + " " + target.getName(),
                    EssentialsStore.json("gamemode", before.name()), EssentialsStore.json("gamemode", mode.name()));
        });
        return Command.SINGLE_SUCCESS;
    }

    // -- vanish ----------------------------------------------------------------

    private int vanish(CommandSender sender, Player target) {
        // The flag is flipped inside profiles.update, and the updated profile's value is used as
        // the new state. The stored value and the applied visibility therefore match, and onJoin
        // can reapply it after a relog.
        boolean on = profiles.update(target.getUniqueId(),
                pr -> pr.withVanished(!pr.vanished())).vanished();
        // Visibility and the spawning and sleep flags are applied after the profile is saved,
        // using the stored result rather than a locally computed guess.
        applyVanish(target, on);
        String state = on ? "on" : "off";
        tell(sender, target,
                Component.translatable("w-essentials.vanish." + state, Argument.string("player", target.getName())),
                Component.translatable("w-essentials.vanish." + state + "-self"));
        journal("vanish", sender, target, "/vanish " + target.getName(), null,
                EssentialsStore.json("vanished", Boolean.toString(on)));
        return Command.SINGLE_SUCCESS;
    }

    /** Hide the vanished target from viewers without {@link #VANISH_SEE}; show everyone otherwise. */
    private void applyVanish(Player target, boolean on) {
        // Every other online player is visited. When vanishing, players with the see permission
        // are left untouched and keep seeing the target. When unvanishing, every viewer gets
        // showPlayer, whether or not they were hidden from it.
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.equals(target)) {
                continue;
            }
            if (on && !viewer.hasPermission(VANISH_SEE)) {
                Threads.onThreadOf(scheduler, viewer, () -> viewer.hidePlayer(host, target));
            } else if (!on) {
                Threads.onThreadOf(scheduler, viewer, () -> viewer.showPlayer(host, target));
            }
        }
        // While vanished, the target is ignored when counting sleepers and does not cause mob
        // spawns near itself. Both flags are reversed when vanish is turned off.
        Threads.onThreadOf(scheduler, target, () -> {
            target.setSleepingIgnored(on);
            target.setAffectsSpawning(!on);
        });
    }

    /** Join hygiene: keep vanish through relogs, hide vanished players from late joiners. */
    @EventHandler(priority = EventPriority.HIGHEST)
    void onJoin(PlayerJoinEvent event) {
        // Runs at HIGHEST priority, so clearing the join message comes after lower-priority
        // listeners have had their chance to set it.
        Player joiner = event.getPlayer();
        // A player who quit while vanished rejoins still vanished. The join message is suppressed,
        // they are hidden from current viewers, and they are reminded of the state.
        if (vanished(joiner.getUniqueId())) {
            event.joinMessage(null);
            applyVanish(joiner, true);
            joiner.sendMessage(Component.translatable("w-essentials.vanish.still"));
        }
        // Joiners with the see permission may see everyone, so the hiding loop below is only for
        // ordinary joiners.
        if (joiner.hasPermission(VANISH_SEE)) {
            return;
        }
        // applyVanish only reaches players online when vanish was toggled. A later joiner would
        // otherwise see every vanished player already online, so each one is hidden from the
        // joiner here.
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (!other.equals(joiner) && vanished(other.getUniqueId())) {
                joiner.hidePlayer(host, other);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    void onQuit(PlayerQuitEvent event) {
        // The read-only marker is dropped on quit as well as on inventory close, so a stale entry
        // cannot block the player's clicks after they return.
        readOnlyViewers.remove(event.getPlayer().getUniqueId());
        // Hides the quit broadcast of vanished players, mirroring the suppressed join message.
        if (vanished(event.getPlayer().getUniqueId())) {
            event.quitMessage(null);
        }
    }

    /** Mobs never target vanished players. */
    @EventHandler(ignoreCancelled = true)
    void onTarget(EntityTargetLivingEntityEvent event) {
        // Only targets that are vanished players are affected. Cancelling removes the target
        // choice and leaves the mob otherwise alone.
        if (event.getTarget() instanceof Player p && vanished(p.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    // -- invsee ------------------------------------------------------------------

    private int invsee(CommandSender sender, String name, boolean ender) {
        // The checks run in order: module enabled, player sender, visible online target, not self.
        // Each failure sends its own line and stops the command.
        if (off(sender)) {
            return Command.SINGLE_SUCCESS;
        }
        if (!(sender instanceof Player viewer)) {
            say.no(sender, Component.translatable("w-essentials.players-only"));
            return Command.SINGLE_SUCCESS;
        }
        Player target = online(sender, name);
        if (target == null) {
            return Command.SINGLE_SUCCESS;
        }
        if (target.equals(viewer)) {
            say.no(viewer, Component.translatable("w-essentials.staff.self"));
            return Command.SINGLE_SUCCESS;
        }
        // Read-only is decided per open from the modify permission. The inventory view itself is
        // the live target inventory or ender chest either way.
        boolean readOnly = !viewer.hasPermission(INVSEE_MODIFY);
        // The view is opened on the target's own inventory object, not a copy. With modify
        // permission, edits therefore go straight to the target.
        var view = viewer.openInventory(ender ? target.getEnderChest() : target.getInventory());
        // The title is set after opening, because only the returned view can be retitled.
        title(view, viewer, ender ? "w-essentials.invsee.ender-title" : "w-essentials.invsee.title", target.getName());
        // The viewer is marked only after the view is open. onInvClose then removes the marker
        // when this view closes.
        if (readOnly) {
            readOnlyViewers.add(viewer.getUniqueId());
        }
        // The read-only and editable opens get different confirmation keys, so the viewer knows
        // which mode they are in.
        say.send(viewer, Component.translatable(readOnly ? "w-essentials.invsee.read-only" : "w-essentials.invsee.open",
                Argument.string("player", target.getName())), "success");
        // The journal records which container was opened and whether editing was allowed. The
        // cause gets an " ender" suffix only for ender chest views.
        journal("invsee", sender, target, "/invsee " + target.getName() + (ender ? " ender" : ""), null,
                EssentialsStore.json("ender", Boolean.toString(ender),
                        "modify", Boolean.toString(!readOnly)));
        return Command.SINGLE_SUCCESS;
    }

    /** Set a per-viewer title by serializing the translation in the viewer's language. */
    private static void title(org.bukkit.inventory.InventoryView view, Player viewer, String key, String player) {
        // Renders the translatable title in the viewer's locale and flattens it to plain text,
        // because setTitle takes a String. A null view leaves nothing to retitle.
        if (view != null) {
            view.setTitle(PlainTextComponentSerializer.plainText().serialize(GlobalTranslator.render(
                    Component.translatable(key, Argument.string("player", player)), viewer.locale())));
        }
    }

    /**
     * Runs at LOWEST priority, so the click is already cancelled when later listeners see it. Any
     * click by a marked viewer is cancelled, including clicks in their own inventory half of the
     * screen.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    void onInvClick(InventoryClickEvent event) {
        if (readOnlyViewers.contains(event.getWhoClicked().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * Drags are blocked separately from clicks, because a drag across slots arrives as its own
     * event type and would otherwise move items.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    void onInvDrag(InventoryDragEvent event) {
        if (readOnlyViewers.contains(event.getWhoClicked().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * Any inventory close clears the marker, whether or not the closed view was an /invsee view.
     */
    @EventHandler
    void onInvClose(InventoryCloseEvent event) {
        readOnlyViewers.remove(event.getPlayer().getUniqueId());
    }

    // -- mute ----------------------------------------------------------------------

    /** {@code /mute <player> [duration] [reason]} — forever without a duration token. */
    private int mute(CommandSender sender, String name, String args) {
        // Mutes accept offline players known to the server, and refused() blocks self-mutes and
        // mutes of online exempt players by other players.
        if (off(sender)) {
            return Command.SINGLE_SUCCESS;
        }
        // known() has already reported the miss, so a null target only ends the command here.
        OfflinePlayer target = known(sender, name);
        if (target == null || refused(sender, target)) {
            return Command.SINGLE_SUCCESS;
        }
        // The greedy argument is trimmed, and only its first whitespace-separated word is tried as
        // a duration.
        String rest = args.trim();
        // The split is limited to 2 parts, so only the first token is cut off. "10m spamming chat"
        // gives "10m".
        String first = rest.isEmpty() ? "" : rest.split("\\s+", 2)[0];
        OptionalLong seconds = Durations.parseSeconds(first);
        long now = clock.getAsLong();
        long until;
        String reason;
        // Only a positive parsed duration sets an expiry, and the rest of the text becomes the
        // reason. If parseSeconds gives 600 for "10m", then until = now + 600000 and the reason is
        // "spamming chat". A missing, unparseable or zero duration falls to the permanent branch.
        if (seconds.isPresent() && seconds.getAsLong() > 0) {
            until = now + seconds.getAsLong() * 1000L;
            reason = rest.substring(first.length()).trim();
        } else {
            // Without a usable duration, the whole text is the reason: "/mute Bob being rude" is a
            // permanent mute with reason "being rude". Repeating /mute replaces the earlier expiry
            // and reason.
            until = Long.MAX_VALUE;
            reason = rest;
        }
        // An empty reason is stored as null, which reason() later renders as the no-reason text.
        String storedReason = reason.isEmpty() ? null : reason;
        // The mute is written to the profile before anyone is told, so the chat and command gates
        // already see it when the messages go out.
        profiles.update(target.getUniqueId(), pr -> pr.withMute(until, storedReason));
        notifyStaff(sender, Component.translatable("w-essentials.mute.done",
                Argument.string("actor", sender.getName()), Argument.string("player", name(target)),
                until(until, now), reason(storedReason)));
        // Only an online target is told now. An offline one finds out through mutedNotice the next
        // time they chat or use a blocked command.
        Player online = target.getPlayer();
        if (online != null) {
            say.no(online, Component.translatable("w-essentials.mute.notice", until(until, now), reason(storedReason)));
        }
        // Trimming removes the trailing space when no extra text was given, so the cause reads
        // "/mute Bob". A permanent mute is journaled as "never" instead of an instant.
        journal("mute", sender, target, ("/mute " + name(target) + " " + rest).trim(), null,
                EssentialsStore.json("until", until == Long.MAX_VALUE ? "never" : Instant.ofEpochMilli(until).toString(),
                        "reason", storedReason));
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Unlike mute, there is no refused() check here, so a player may lift their own mute.
     */
    private int unmute(CommandSender sender, String name) {
        if (off(sender)) {
            return Command.SINGLE_SUCCESS;
        }
        OfflinePlayer target = known(sender, name);
        if (target == null) {
            return Command.SINGLE_SUCCESS;
        }
        // A lapsed timed mute counts as not muted, so unmuting it is reported as nothing to do.
        if (!profiles.get(target.getUniqueId()).muted(clock.getAsLong())) {
            say.no(sender, Component.translatable("w-essentials.mute.not-muted",
                    Argument.string("player", name(target))));
            return Command.SINGLE_SUCCESS;
        }
        // An expiry of 0 with no reason clears the mute, because any current time is past it.
        profiles.update(target.getUniqueId(), pr -> pr.withMute(0, null));
        notifyStaff(sender, Component.translatable("w-essentials.mute.undone",
                Argument.string("actor", sender.getName()), Argument.string("player", name(target))));
        Player online = target.getPlayer();
        if (online != null) {
            say.ok(online, Component.translatable("w-essentials.mute.lifted"));
        }
        journal("unmute", sender, target, "/unmute " + name(target), null, null);
        return Command.SINGLE_SUCCESS;
    }

    // -- chat gate -------------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onChat(AsyncChatEvent event) {
        // Runs at LOW priority with ignoreCancelled, so chat already cancelled elsewhere gets no
        // mute notice. The profile is read for every chat message that gets through.
        if (mutedNotice(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onCommand(PlayerCommandPreprocessEvent event) {
        // Takes the first word after the leading slash, lowercased. "/Minecraft:MSG Bob hi"
        // becomes "minecraft:msg".
        String label = event.getMessage().substring(1).split(" ", 2)[0].toLowerCase(Locale.ROOT);
        // The minecraft: namespace is stripped, so "minecraft:msg" is checked as "msg". Other
        // namespaces are not stripped and do not match the set.
        if (label.startsWith("minecraft:")) {
            label = label.substring("minecraft:".length());
        }
        // The set lookup runs before the profile lookup, so unrelated commands never cost a
        // profile read. A muted player sees the notice only for blocked commands.
        if (MUTED_BLOCKS.contains(label) && mutedNotice(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    // -- kick / ban -------------------------------------------------------------------

    /** Refuse a banned profile at login with the ban screen while the ban is still active. */
    @EventHandler(priority = EventPriority.HIGH)
    void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // Skips logins already refused by others, logins while the module is disabled, and
        // profiles the server does not report as banned.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED
                || !config.get().staff().enabled()
                || !Bukkit.getOfflinePlayer(event.getUniqueId()).isBanned()) {
            return;
        }
        // The entry is looked up by the joining profile to get its expiry and reason for the
        // screen.
        var entry = Bukkit.getBanList(BanListType.PROFILE)
                .getBanEntry(event.getPlayerProfile());
        long now = clock.getAsLong();
        // No entry, or an expiry at or before now, leaves the login alone. A lapsed tempban is
        // therefore never enforced here.
        if (entry == null || entry.getExpiration() != null && entry.getExpiration().getTime() <= now) {
            return;
        }
        // A ban with no expiration is permanent and uses the same Long.MAX_VALUE marker, so the
        // screen shows forever.
        long until = entry.getExpiration() == null ? Long.MAX_VALUE : entry.getExpiration().getTime();
        // The screen is rendered with Locale.US, unlike disconnect(), which uses the player's own
        // locale.
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED,
                GlobalTranslator.render(Component.translatable("w-essentials.ban.screen",
                        until(until, now), reason(entry.getReason())), Locale.US));
    }

    /** Disconnect a player with a translated screen in their own language. */
    private void disconnect(Player target, Component screen) {
        // Renders the screen in the target's locale at kick time and hands the kick to
        // Threads.onThreadOf with the target.
        Threads.onThreadOf(scheduler, target, () -> target.kick(GlobalTranslator.render(screen, target.locale())));
    }

    /**
     * Kicks apply only to visible online players, because there is no offline form of a kick.
     */
    private int kick(CommandSender sender, String name, String reason) {
        if (off(sender)) {
            return Command.SINGLE_SUCCESS;
        }
        // refused() runs after the online lookup, so a self-kick or a kick of an exempt player is
        // refused with its own message.
        Player target = online(sender, name);
        if (target == null || refused(sender, target)) {
            return Command.SINGLE_SUCCESS;
        }
        // The kick screen always shows a reason line. A null reason from the bare /kick path
        // renders the no-reason text.
        disconnect(target, Component.translatable("w-essentials.kick.screen", reason(reason)));
        notifyStaff(sender, Component.translatable("w-essentials.kick.done",
                Argument.string("actor", sender.getName()), Argument.string("player", target.getName()),
                reason(reason)));
        // A null reason adds nothing to the cause, and trim drops the trailing space: "/kick Bob".
        journal("kick", sender, target, ("/kick " + target.getName() + " " + (reason == null ? "" : reason)).trim(),
                null, EssentialsStore.json("reason", reason));
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Validates the duration before ban() runs. A positive second count is therefore the only way
     * to reach the timed ban branch.
     */
    private int tempban(CommandContext<CommandSourceStack> ctx, String reason) {
        CommandSender sender = ctx.getSource().getSender();
        String text = StringArgumentType.getString(ctx, "duration");
        OptionalLong seconds = Durations.parseSeconds(text);
        // Empty, unparseable and non-positive durations are all rejected with the input echoed
        // back. This matters because 0 would otherwise mean a permanent ban in ban().
        if (seconds.isEmpty() || seconds.getAsLong() <= 0) {
            say.no(sender, Component.translatable("w-essentials.staff.bad-duration", Argument.string("input", text)));
            return Command.SINGLE_SUCCESS;
        }
        // The player name is resolved only after the duration passes, inside ban().
        return ban(sender, StringArgumentType.getString(ctx, "player"), seconds.getAsLong(), reason);
    }

    /**
     * seconds == 0 means permanent, which is what /ban passes. Positive values come from /tempban:
     * 3600 seconds gives until = now + 3600000 and an expiry Instant at that millisecond.
     */
    private int ban(CommandSender sender, String name, long seconds, String reason) {
        if (off(sender)) {
            return Command.SINGLE_SUCCESS;
        }
        OfflinePlayer target = known(sender, name);
        if (target == null || refused(sender, target)) {
            return Command.SINGLE_SUCCESS;
        }
        long now = clock.getAsLong();
        // Permanent bans use Long.MAX_VALUE for display and null for the ban list expiry, so both
        // the screen and the list read as having no end.
        long until = seconds == 0 ? Long.MAX_VALUE : now + seconds * 1000L;
        Instant expires = seconds == 0 ? null : Instant.ofEpochMilli(until);
        Player online = target.getPlayer();
        // An offline target is banned through the offline profile. An online one is banned and
        // then disconnected.
        if (online == null) {
            target.ban(reason, expires, sender.getName());
        } else {
            // The false argument keeps this call from kicking the player itself. The disconnect
            // below then sends the translated ban screen instead.
            online.ban(reason, expires, sender.getName(), false);
            disconnect(online, Component.translatable("w-essentials.ban.screen",
                    until(until, now), reason(reason)));
        }
        notifyStaff(sender, Component.translatable("w-essentials.ban.done",
                Argument.string("actor", sender.getName()), Argument.string("player", name(target)),
                until(until, now), reason(reason)));
        // Permanent and timed bans get separate journal actions, and the duration appears in the
        // cause only for tempbans.
        journal(seconds == 0 ? "ban" : "tempban", sender, target,
                ("/" + (seconds == 0 ? "ban " : "tempban ") + name(target)
                        + (seconds == 0 ? "" : " " + Durations.format(seconds)) + " " + (reason == null ? "" : reason)).trim(),
                null, EssentialsStore.json("until", seconds == 0 ? "never" : Instant.ofEpochMilli(until).toString(),
                        "reason", reason));
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Unban has no refused() check and no online lookup. It works from the server's cached profile
     * only.
     */
    private int unban(CommandSender sender, String name) {
        if (off(sender)) {
            return Command.SINGLE_SUCCESS;
        }
        // Only a cached name that the server reports as banned can be unbanned. Unknown and
        // unbanned names both get the not-banned line.
        OfflinePlayer target = Bukkit.getOfflinePlayerIfCached(name);
        if (target == null || !target.isBanned()) {
            say.no(sender, Component.translatable("w-essentials.ban.not-banned", Argument.string("player", name)));
            return Command.SINGLE_SUCCESS;
        }
        // Removes the entry from the profile ban list, the same list that onPreLogin consults.
        Bukkit.getBanList(BanListType.PROFILE).pardon(target.getPlayerProfile());
        notifyStaff(sender, Component.translatable("w-essentials.ban.undone",
                Argument.string("actor", sender.getName()), Argument.string("player", name(target))));
        journal("unban", sender, target, "/unban " + name(target), null, null);
        return Command.SINGLE_SUCCESS;
    }
}
