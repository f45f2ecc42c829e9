/*
 * Lets players set their own styled nickname, and staff with permission set one for others. Each
 * nick is stored in Profiles, journaled through EssentialsStore and applied as the display name.
 * nick() parses the argument, then checks permissions, plain-text characters, length and
 * uniqueness. It then updates the profile, applies the name on the player's thread and records the
 * old and new values. Validation and display both render through the same restricted MiniMessage
 * instance, and onJoin re-applies stored nicks as players log in.
 */
package dev.torrivan.w.essentials;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.LiteralCommandNode;

import dev.torrivan.w.api.JournalEvent;
import dev.torrivan.w.api.WScheduler;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags;
import net.kyori.adventure.text.minimessage.translation.Argument;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * {@code /nick}: a MiniMessage nickname shown as the display name and, if configured, in the tab
 * list.
 *
 * <p>The nickname is <strong>cosmetic identity, not an alias</strong>: {@code /msg <nick>} never
 * resolves because {@code <nick>} is not a player name. {@link #takenBy taken-ness} is checked
 * against real names and other players' nicks.
 */
final class Nicks implements Listener {

    /** May set other players' nicks. */
    static final String OTHERS = "w.essentials.nick.others";
    /**
     * Required to use any markup tags; without it a nick must be plain text.
     */
    static final String COLOR = "w.essentials.nick.color";

    /** Characters allowed in a player name argument and in a nick's plain text. */
    private static final Pattern PLAIN = Pattern.compile("[A-Za-z0-9_]+");

    /**
     * Color and decoration tags only. No interactive tags (click/insertion/hover) ever render.
     */
    private static final MiniMessage STYLED = MiniMessage.builder()
            .tags(TagResolver.resolver(
                    StandardTags.color(), StandardTags.gradient(), StandardTags.rainbow(), StandardTags.reset(),
                    StandardTags.decorations(TextDecoration.BOLD), StandardTags.decorations(TextDecoration.ITALIC),
                    StandardTags.decorations(TextDecoration.UNDERLINED),
                    StandardTags.decorations(TextDecoration.STRIKETHROUGH)))
            .build();

    /**
     * Read on every use, so enabled, maxLength and tabList follow config reloads.
     */
    private final Supplier<EssentialsConfig> config;
    private final Profiles profiles;
    private final EssentialsStore store;
    private final WScheduler scheduler;
    private final Feedback say;

    Nicks(Supplier<EssentialsConfig> config, Profiles profiles, EssentialsStore store,
          WScheduler scheduler, Feedback say) {
        this.config = config;
        this.profiles = profiles;
        this.store = store;
        this.scheduler = scheduler;
        this.say = say;
    }

    /**
     * Parses with only the color and decoration tags configured in STYLED.
     */
    static Component render(String nick) {
        return STYLED.deserialize(nick);
    }

    /**
     * Reduces a nick to the text actually displayed, which is what the character, length and
     * uniqueness checks compare. Example: "<red>Bo<bold>b" yields "Bob".
     */
    static String plain(String nick) {
        return PlainTextComponentSerializer.plainText().serialize(render(nick));
    }

    List<LiteralCommandNode<CommandSourceStack>> nodes() {
        return List.of(Commands.literal("nick")
                .requires(src -> src.getSender().hasPermission("w.essentials.nick"))
                .then(Commands.argument("nick", StringArgumentType.greedyString())
                        .suggests((ctx, builder) -> {
                            // "off" is always offered; staff also get visible player names for the
                            // two-word form.
                            builder.suggest("off");
                            if (ctx.getSource().getSender().hasPermission(OTHERS)) {
                                return Messaging.visiblePlayers(false).getSuggestions(ctx, builder);
                            }
                            return builder.buildFuture();
                        })
                        .executes(ctx -> nick(ctx.getSource().getSender(),
                                StringArgumentType.getString(ctx, "nick"))))
                .build());
    }

    private int nick(CommandSender sender, String args) {
        if (!config.get().nick().enabled()) {
            say.no(sender, Component.translatable("w-essentials.disabled"));
            return Command.SINGLE_SUCCESS;
        }

        // "<player> <nick...>" for staff when the first word is a plain name; otherwise the whole
        // argument is the sender's own nick.
        Player target;
        String nick;
        // Splits into at most two parts. Example: staff typing "Steve <red>Bob" get target Steve
        // with nick "<red>Bob". A single word, or any argument from a sender without the others
        // permission, is the sender's own nick, so "Steve Bob" from a normal player fails the
        // plain-text check on its space.
        String[] parts = args.trim().split("\\s+", 2);
        if (parts.length == 2 && sender.hasPermission(OTHERS) && PLAIN.matcher(parts[0]).matches()) {
            target = Messaging.visible(sender, parts[0]);
            if (target == null) {
                say.no(sender, Component.translatable("w-essentials.player-offline",
                        Argument.string("player", parts[0])));
                return Command.SINGLE_SUCCESS;
            }
            nick = parts[1].trim();
        } else if (sender instanceof Player p) {
            target = p;
            nick = args.trim();
        } else {
            say.no(sender, Component.translatable(sender instanceof Player
                    ? "w-essentials.nick.usage" : "w-essentials.players-only"));
            return Command.SINGLE_SUCCESS;
        }

        // Captured before any update so the journal entry records the previous value.
        String before = profiles.get(target.getUniqueId()).nick();

        // Tested before the color and validity rules so clearing always works; staff may also
        // write "Steve off".
        if (nick.equalsIgnoreCase("off")) {
            profiles.update(target.getUniqueId(), pr -> pr.withNick(null));
            apply(target, null);
            say.ok(sender, Component.translatable("w-essentials.nick.cleared",
                    Argument.string("player", target.getName())));
            store.record("essentials.nick.set", JournalEvent.Actor.sender(sender),
                    JournalEvent.Actor.player(target), "/nick " + args,
                    EssentialsStore.json("nick", before), EssentialsStore.json("nick", null));
            return Command.SINGLE_SUCCESS;
        }

        // Any '<' starts markup, which needs the color permission.
        if (!sender.hasPermission(COLOR) && nick.indexOf('<') >= 0) {
            say.no(sender, Component.translatable("w-essentials.nick.no-color"));
            return Command.SINGLE_SUCCESS;
        }
        // Any character left after rendering that is outside letters, digits and underscore
        // rejects the nick, spaces included. Length counts plain characters only:
        // "<gradient:red:blue>Bob</gradient>" counts as 3 against max.
        String plain = plain(nick);
        int max = config.get().nick().maxLength();
        if (!PLAIN.matcher(plain).matches() || plain.length() > max) {
            say.no(sender, Component.translatable("w-essentials.nick.invalid", Argument.numeric("max", max)));
            return Command.SINGLE_SUCCESS;
        }
        // Runs last because it scans every stored profile.
        if (takenBy(plain, target.getUniqueId())) {
            say.no(sender, Component.translatable("w-essentials.nick.taken", Argument.string("nick", plain)));
            return Command.SINGLE_SUCCESS;
        }

        // The profile is written before the name is applied, so the next join re-applies the same
        // value through onJoin.
        profiles.update(target.getUniqueId(), pr -> pr.withNick(nick));
        apply(target, nick);
        say.ok(sender, Component.translatable("w-essentials.nick.set",
                Argument.string("player", target.getName()), Argument.component("nick", render(nick))));
        // The journal stores the raw command and the markup form of the old and new nick.
        store.record("essentials.nick.set", JournalEvent.Actor.sender(sender),
                JournalEvent.Actor.player(target), "/nick " + args,
                EssentialsStore.json("nick", before), EssentialsStore.json("nick", nick));
        return Command.SINGLE_SUCCESS;
    }

    /**
     * True if {@code plain} is another known player's name or matches another player's nick
     * (case-insensitively).
     */
    private boolean takenBy(String plain, UUID self) {
        // A nick equal to another known player's real name is refused, but one equal to the
        // target's own name is allowed.
        OfflinePlayer named = Bukkit.getOfflinePlayerIfCached(plain);
        if (named != null && !named.getUniqueId().equals(self)) return true;
        // Every other stored nick is re-rendered and compared case-insensitively, so "bob" clashes
        // with another player's "<red>Bob".
        for (var e : profiles.all().entrySet()) {
            String other = e.getValue().nick();
            if (other != null && !e.getKey().equals(self)
                    && plain(other).toLowerCase(Locale.ROOT)
                            .equals(plain.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /** Sets the display name, and the tab-list name if configured, on the player's thread. */
    private void apply(Player player, String nick) {
        // When a nick is cleared, null is passed to both setters.
        Component name = nick == null ? null : render(nick);
        // The tab-list setting is sampled before scheduling, so the task uses the value in force
        // when the nick changed; with it off, the tab name is left untouched.
        boolean tab = config.get().nick().tabList();
        Threads.onThreadOf(scheduler, player, () -> {
            player.displayName(name);
            if (tab) player.playerListName(name);
        });
    }

    /**
     * Stored nicks are applied without re-running the nick() checks, so a nick set earlier is
     * shown as saved.
     */
    @EventHandler(priority = EventPriority.LOW)
    void onJoin(PlayerJoinEvent event) {
        String nick = profiles.get(event.getPlayer().getUniqueId()).nick();
        // Stored nicks are only applied while the feature is enabled.
        if (nick != null && config.get().nick().enabled()) apply(event.getPlayer(), nick);
    }
}
