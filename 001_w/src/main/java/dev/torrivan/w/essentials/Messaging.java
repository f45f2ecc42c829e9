/*
 * Handles private messages, replies, per-player ignore lists and staff spying, both as Brigadier
 * command nodes and as a chat listener. Each command checks the messaging switch in off(), except
 * socialspy. Targets are resolved through visible() so vanished players stay hidden, and actual
 * sending goes through deliver(). deliver() confirms to the sender, applies mute and ignore,
 * records reply partners and copies the line to spies. The replyTo map is written by deliver, read
 * by reply and pruned on quit, while ignore lists and spy flags live in Profiles and are shared
 * with onChat's public chat filtering.
 */
package dev.torrivan.w.essentials;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.translation.Argument;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * {@code /msg}, {@code /r}, {@code /ignore} and {@code /socialspy}.
 *
 * <p>A {@code /msg} from an ignored sender is dropped, while the sender is still shown it as
 * delivered. Public chat from an ignored sender is hidden from the players who ignore them.
 */
final class Messaging implements Listener {

    /** May {@code /msg} someone who ignores them anyway. */
    static final String IGNORE_EXEMPT = "w.essentials.ignore.exempt";
    static final String SOCIALSPY = "w.essentials.socialspy";

    /**
     * Read through the supplier on every use, so a reloaded config takes effect without rebuilding
     * this object.
     */
    private final Supplier<EssentialsConfig> config;
    private final Profiles profiles;
    /**
     * Tests whether a player UUID is AFK; it is only used to warn the sender after a message was
     * actually delivered.
     */
    private final Predicate<UUID> afk;
    /**
     * Muted players' private messages are swallowed in deliver before any output is produced,
     * including the spy copy.
     */
    private final Predicate<Player> muted;
    private final Feedback say;

    /** Who last messaged whom, both directions. In-memory: /r after a restart is honestly "no reply". */
    private final Map<UUID, UUID> replyTo = new ConcurrentHashMap<>();

    Messaging(Supplier<EssentialsConfig> config, Profiles profiles,
              Predicate<UUID> afk, Predicate<Player> muted, Feedback say) {
        this.config = config;
        this.profiles = profiles;
        this.afk = afk;
        this.muted = muted;
        this.say = say;
    }

    /**
     * Suggestions for player names a viewer is allowed to see.
     */
    static SuggestionProvider<CommandSourceStack> visiblePlayers(boolean includeSelf) {
        // Matches a case-insensitive prefix of what has been typed. The canSee check only applies
        // when the viewer is a player, so the console is offered every online player. Example:
        // typing "st" offers Steve and Stan, but not a vanished Stella whom the viewer cannot see.
        return (ctx, builder) -> {
            CommandSender sender = ctx.getSource().getSender();
            String rem = builder.getRemainingLowerCase();
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (!includeSelf && online.equals(sender)) continue;
                if (sender instanceof Player p && !p.canSee(online)) continue;
                if (online.getName().toLowerCase(Locale.ROOT).startsWith(rem)) {
                    builder.suggest(online.getName());
                }
            }
            return builder.buildFuture();
        };
    }

    /** Online player by name, hidden from {@code viewer} if vanished. */
    static Player visible(CommandSender viewer, String name) {
        Player target = Bukkit.getPlayerExact(name);
        if (target == null) return null;
        // A player viewer who cannot see the target gets null, the same result as an offline
        // target, so callers report "offline" and vanish is not revealed by a different error.
        return viewer instanceof Player p && !p.canSee(target) ? null : target;
    }

    /**
     * Builds the four command trees for registration. Each requires() hides the command entirely
     * from senders without the permission, and /r shares the msg permission.
     */
    List<LiteralCommandNode<CommandSourceStack>> nodes() {
        var msg = Commands.literal("msg")
                .requires(src -> src.getSender().hasPermission("w.essentials.msg"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(visiblePlayers(false))
                        .then(Commands.argument("message", StringArgumentType.greedyString())
                                .executes(ctx -> msg(ctx.getSource().getSender(),
                                        StringArgumentType.getString(ctx, "player"),
                                        StringArgumentType.getString(ctx, "message")))));

        var reply = Commands.literal("r")
                .requires(src -> src.getSender().hasPermission("w.essentials.msg"))
                .then(Commands.argument("message", StringArgumentType.greedyString())
                        .executes(ctx -> reply(ctx.getSource().getSender(),
                                StringArgumentType.getString(ctx, "message"))));

        // With no argument /ignore lists the current ignores; with a name it toggles ignoring that
        // player.
        var ignore = Commands.literal("ignore")
                .requires(src -> src.getSender().hasPermission("w.essentials.ignore"))
                .executes(ctx -> listIgnored(ctx.getSource().getSender()))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(visiblePlayers(false))
                        .executes(ctx -> ignore(ctx.getSource().getSender(),
                                StringArgumentType.getString(ctx, "player"))));

        // Takes no arguments and flips the stored spy flag.
        var socialspy = Commands.literal("socialspy")
                .requires(src -> src.getSender().hasPermission(SOCIALSPY))
                .executes(ctx -> socialSpy(ctx.getSource().getSender()));

        return List.of(msg.build(), reply.build(), ignore.build(), socialspy.build());
    }

    /** True (after telling the sender why) when messaging is configured off. */
    private boolean off(CommandSender sender) {
        if (config.get().messaging().enabled()) return false;
        say.no(sender, Component.translatable("w-essentials.disabled"));
        return true;
    }

    private int msg(CommandSender sender, String targetName, String text) {
        // Handlers return SINGLE_SUCCESS even when they refuse, because failures are reported
        // through feedback messages rather than as Brigadier errors.
        if (off(sender)) return Command.SINGLE_SUCCESS;
        Player target = visible(sender, targetName);
        if (target == null) {
            say.no(sender, Component.translatable("w-essentials.player-offline",
                    Argument.string("player", targetName)));
            return Command.SINGLE_SUCCESS;
        }
        deliver(sender, target, text);
        return Command.SINGLE_SUCCESS;
    }

    private int reply(CommandSender sender, String text) {
        if (off(sender)) return Command.SINGLE_SUCCESS;
        if (sender instanceof Player p) {
            UUID last = replyTo.get(p.getUniqueId());
            // Bukkit.getPlayer returns null once the partner has logged off, which turns a stale
            // entry into the no-reply message.
            Player target = last == null ? null : Bukkit.getPlayer(last);
            // A partner the replier can no longer see, for example one who vanished since, is
            // treated as absent.
            if (target == null || !p.canSee(target)) {
                say.no(p, Component.translatable("w-essentials.msg.no-reply"));
                return Command.SINGLE_SUCCESS;
            }
            deliver(p, target, text);
        } else {
            say.no(sender, Component.translatable("w-essentials.players-only"));
        }
        return Command.SINGLE_SUCCESS;
    }

    private void deliver(CommandSender sender, Player target, String text) {
        // Only reachable through /msg with one's own name; /r cannot get here, because deliver
        // returns before storing a player as their own partner.
        if (sender.equals(target)) {
            say.no(sender, Component.translatable("w-essentials.msg.self"));
            return;
        }
        // Muted senders are dropped silently.
        if (sender instanceof Player p && muted.test(p)) return;

        Component from = sender instanceof Player fromPlayer
                ? fromPlayer.displayName()
                : Component.translatable("w-essentials.msg.console");
        String fromName = sender.getName();

        // The confirmation goes out before the ignore check, so an ignored sender sees exactly the
        // same output as a delivered one.
        sender.sendMessage(Component.translatable("w-essentials.msg.to",
                Argument.component("player", target.displayName()),
                Argument.string("message", text)));

        // Ignore is local: the sender gets a delivered confirmation and the target gets nothing — indistinguishable from accepted delivery.
        boolean ignored = sender instanceof Player senderPlayer
                && profiles.ignores(target.getUniqueId(), senderPlayer.getUniqueId())
                && !senderPlayer.hasPermission(IGNORE_EXEMPT);
        // Reply partners and the AFK notice only follow real delivery, so neither leaks that the
        // target ignores the sender. Example: A messages B, who does not ignore A; both A→B and
        // B→A are stored, so either can /r the other next.
        if (!ignored) {
            // The reply tag pre-fills /msg with the sender's real name rather than the display
            // name, since /msg resolves player names only.
            say.send(target, Component.translatable("w-essentials.msg.from",
                            Argument.component("player", from),
                            Argument.string("message", text),
                            Argument.tag("reply", Tag.styling(
                                    ClickEvent.suggestCommand("/msg " + fromName + " ")))),
                    "request");
            // Console messages leave no reply entry, so a player cannot /r the console.
            if (sender instanceof Player replier) {
                replyTo.put(target.getUniqueId(), replier.getUniqueId());
                replyTo.put(replier.getUniqueId(), target.getUniqueId());
            }
            if (afk.test(target.getUniqueId())) {
                sender.sendMessage(Component.translatable("w-essentials.msg.afk",
                        Argument.component("player", target.displayName())));
            }
        }

        // Spy last: staff see ignored messages too, and spies never see a thread they're part of.
        Component spy = Component.translatable("w-essentials.msg.spy",
                Argument.string("player", fromName),
                Argument.string("target", target.getName()),
                Argument.string("message", text));
        // Needs both the stored toggle and the live permission, so staff who lose the permission
        // stop receiving copies even if their flag stays on. The spy line uses plain names, not
        // display names.
        for (Player staff : Bukkit.getOnlinePlayers()) {
            if (staff.equals(sender) || staff.equals(target)) continue;
            if (profiles.get(staff.getUniqueId()).socialSpy()
                    && staff.hasPermission(SOCIALSPY)) {
                staff.sendMessage(spy);
            }
        }
    }

    private int ignore(CommandSender sender, String name) {
        if (off(sender)) return Command.SINGLE_SUCCESS;
        if (!(sender instanceof Player p)) {
            say.no(sender, Component.translatable("w-essentials.players-only"));
            return Command.SINGLE_SUCCESS;
        }
        // Cached only, so an unknown name is reported rather than looked up.
        OfflinePlayer other = Bukkit.getOfflinePlayerIfCached(name);
        if (other == null) {
            say.no(p, Component.translatable("w-essentials.player-unknown",
                    Argument.string("player", name)));
            return Command.SINGLE_SUCCESS;
        }
        if (other.getUniqueId().equals(p.getUniqueId())) {
            say.no(p, Component.translatable("w-essentials.ignore.self"));
            return Command.SINGLE_SUCCESS;
        }
        // A cached record may have no name, in which case the name as typed is echoed back.
        String shown = other.getName() == null ? name : other.getName();
        // Removing an existing ignore is always allowed; only new ones respect the exemption.
        boolean already = profiles.ignores(p.getUniqueId(), other.getUniqueId());
        // The exemption is read from the live Player, so it only blocks a new ignore while the
        // exempt player is online.
        if (!already && other.getPlayer() != null && other.getPlayer().hasPermission(IGNORE_EXEMPT)) {
            say.no(p, Component.translatable("w-essentials.ignore.exempt",
                    Argument.string("player", shown)));
            return Command.SINGLE_SUCCESS;
        }
        // toggleIgnore returns the new state (true meaning now ignored), which picks the on or off
        // message.
        boolean now = profiles.toggleIgnore(p.getUniqueId(), other.getUniqueId());
        say.ok(p, Component.translatable(now ? "w-essentials.ignore.on" : "w-essentials.ignore.off",
                Argument.string("player", shown)));
        return Command.SINGLE_SUCCESS;
    }

    private int listIgnored(CommandSender sender) {
        if (off(sender)) return Command.SINGLE_SUCCESS;
        if (!(sender instanceof Player p)) {
            say.no(sender, Component.translatable("w-essentials.players-only"));
            return Command.SINGLE_SUCCESS;
        }
        // Ignored UUIDs with no known name are left out of the listing but stay ignored; the
        // remaining names are sorted case-insensitively before being passed to clickList with the
        // /ignore prefix.
        List<String> names = profiles.ignored(p.getUniqueId()).stream()
                .map(id -> Bukkit.getOfflinePlayer(id).getName())
                .filter(java.util.Objects::nonNull)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
        if (names.isEmpty()) {
            p.sendMessage(Component.translatable("w-essentials.ignore.none"));
            return Command.SINGLE_SUCCESS;
        }
        p.sendMessage(Component.translatable("w-essentials.ignore.list",
                Argument.component("list", Feedback.clickList(names, "/ignore ", "w-essentials.ignore.list"))));
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Does not call off(), so spy can be toggled while messaging is disabled. The flag is flipped
     * inside update, and the returned profile's value decides which message is shown.
     */
    private int socialSpy(CommandSender sender) {
        if (!(sender instanceof Player p)) {
            say.no(sender, Component.translatable("w-essentials.players-only"));
            return Command.SINGLE_SUCCESS;
        }
        boolean on = profiles.update(p.getUniqueId(), pr -> pr.withSpy(!pr.socialSpy())).socialSpy();
        say.ok(p, Component.translatable(on ? "w-essentials.socialspy.on" : "w-essentials.socialspy.off"));
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Enforce the block by who sees the line, not by cancelling it: players who ignore the sender
     * are removed from the viewers, and everyone else, including the console, still gets it.
     * Nobody is told they were ignored.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    void onChat(AsyncChatEvent event) {
        Player sender = event.getPlayer();
        // Turning messaging off also turns off chat ignores, and an exempt sender's chat reaches
        // everyone.
        if (!config.get().messaging().enabled() || sender.hasPermission(IGNORE_EXEMPT)) return;
        UUID id = sender.getUniqueId();
        // Non-player viewers are never removed. Example: if B and C ignore A, A's line reaches
        // everyone online except B and C.
        event.viewers().removeIf(v -> v instanceof Player viewer
                && profiles.ignores(viewer.getUniqueId(), id));
    }

    @EventHandler
    void onQuit(PlayerQuitEvent event) {
        // Only the quitter's own entry is removed. Entries that point at the quitter remain, but
        // they resolve to an offline player in reply() and produce the no-reply message.
        replyTo.remove(event.getPlayer().getUniqueId());
    }
}
