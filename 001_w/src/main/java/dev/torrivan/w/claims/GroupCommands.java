/*
 * Builds /group, with which a player keeps named groups of players to trust together in their
 * claims (/trust group): create, delete, add, remove and list. Claims checks the names and limits
 * and journals each change; the handlers here turn typed names into the player's own groups and
 * players, and answer through say, a message with a sound cue, returning
 * Command.SINGLE_SUCCESS on success or 0 after a refusal.
 */
package dev.torrivan.w.claims;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import dev.torrivan.w.api.GroupService.Group;
import dev.torrivan.w.api.JournalEvent;
import dev.torrivan.w.api.SoundService;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.translation.Argument;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import static dev.torrivan.w.claims.ClaimCommands.arg;
import static dev.torrivan.w.claims.ClaimCommands.label;
import static dev.torrivan.w.claims.ClaimCommands.sender;

/** The /group command over the groups that Claims keeps. */
final class GroupCommands {

    private final Claims claims;
    private final SoundService sounds;

    GroupCommands(Claims claims, SoundService sounds) {
        this.claims = claims;
        this.sounds = sounds;
    }

    /** /group, alone or with list, create, delete, add or remove. */
    LiteralCommandNode<CommandSourceStack> node() {
        return Commands.literal("group")
                .requires(ClaimCommands.permission("w.claims.claim"))
                .executes(ctx -> list(sender(ctx)))
                .then(Commands.literal("list").executes(ctx -> list(sender(ctx))))
                .then(Commands.literal("create").then(Commands.argument("group", StringArgumentType.word())
                        .executes(ctx -> create(sender(ctx), arg(ctx, "group")))))
                .then(Commands.literal("delete").then(own()
                        .executes(ctx -> delete(sender(ctx), arg(ctx, "group")))))
                .then(Commands.literal("add").then(own().then(member()
                        .executes(ctx -> member(sender(ctx), arg(ctx, "group"), arg(ctx, "player"), true)))))
                .then(Commands.literal("remove").then(own().then(member()
                        .executes(ctx -> member(sender(ctx), arg(ctx, "group"), arg(ctx, "player"), false)))))
                .build();
    }

    /** One of the sender's own groups; suggests their group names. */
    private RequiredArgumentBuilder<CommandSourceStack, String> own() {
        return Commands.argument("group", StringArgumentType.word()).suggests((ctx, builder) -> {
            if (sender(ctx) instanceof Player player) ClaimCommands.suggest(builder, claims.groupsOf(player.getUniqueId()));
            return builder.buildFuture();
        });
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> member() {
        return Commands.argument("player", StringArgumentType.word()).suggests(ClaimCommands.ONLINE);
    }

    /** The player's group by name, saying so when they have none by that name. */
    private Group group(Player player, String name) {
        var group = claims.group(player.getUniqueId(), name).orElse(null);
        if (group == null) say(player, "error", Component.translatable("w-claims.group.unknown", Argument.string("group", name)));
        return group;
    }

    int create(CommandSender sender, String name) {
        var player = ClaimCommands.player(sender);
        if (player == null) return 0;
        // Checked here, since createGroup throws on a bad name.
        if (!Claims.GROUP_NAME.matcher(name).matches()) {
            say(player, "error", Component.translatable("w-claims.group.invalid", Argument.string("group", name)));
            return 0;
        }
        var change = claims.createGroup(player.getUniqueId(), name, JournalEvent.Actor.player(player), "/group create " + name);
        switch (change.status()) {
            case TAKEN -> {
                say(player, "error", Component.translatable("w-claims.group.taken", Argument.component("group", label(change.group()))));
                return 0;
            }
            case LIMIT -> {
                say(player, "error", Component.translatable("w-claims.group.limit", Argument.numeric("max", Claims.MAX_GROUPS)));
                return 0;
            }
            default -> say(player, "success", Component.translatable("w-claims.group.created",
                    Argument.component("group", label(change.group()))));
        }
        return Command.SINGLE_SUCCESS;
    }

    /** Deletes a group, which also takes its trust out of every claim. */
    int delete(CommandSender sender, String name) {
        var player = ClaimCommands.player(sender);
        var group = player == null ? null : group(player, name);
        if (group == null) return 0;
        if (claims.deleteGroup(group.id(), JournalEvent.Actor.player(player), "/group delete " + group.name()).isEmpty()) {
            say(player, "error", Component.translatable("w-claims.gone"));
            return 0;
        }
        say(player, "success", Component.translatable("w-claims.group.deleted", Argument.component("group", label(group))));
        return Command.SINGLE_SUCCESS;
    }

    /** Adds a player to a group (in) or takes them out. */
    int member(CommandSender sender, String groupName, String name, boolean in) {
        var player = ClaimCommands.player(sender);
        var group = player == null ? null : group(player, groupName);
        if (group == null) return 0;
        var target = ClaimCommands.find(player, name, sounds);
        if (target == null) return 0;
        String shown = target.getName() == null ? name : target.getName();
        var change = claims.member(group.id(), target.getUniqueId(), in, JournalEvent.Actor.player(player),
                "/group " + (in ? "add " : "remove ") + group.name() + " " + shown);
        var who = Argument.string("player", shown);
        var which = Argument.component("group", label(group));
        switch (change.status()) {
            case OK -> say(player, "success", Component.translatable(in ? "w-claims.group.added" : "w-claims.group.removed", who, which));
            case UNCHANGED -> {
                say(player, "error", Component.translatable(in ? "w-claims.group.already-member" : "w-claims.group.not-member", who, which));
                return 0;
            }
            case LIMIT -> {
                say(player, "error", Component.translatable("w-claims.group.full", which, Argument.numeric("max", Claims.MAX_MEMBERS)));
                return 0;
            }
            default -> {
                say(player, "error", Component.translatable("w-claims.gone"));
                return 0;
            }
        }
        return Command.SINGLE_SUCCESS;
    }

    /** The player's groups, a line each with its members. */
    int list(CommandSender sender) {
        var player = ClaimCommands.player(sender);
        if (player == null) return 0;
        var groups = claims.groupsOf(player.getUniqueId());
        if (groups.isEmpty()) {
            player.sendMessage(Component.translatable("w-claims.group.none"));
            return Command.SINGLE_SUCCESS;
        }
        player.sendMessage(Component.translatable("w-claims.group.header",
                Argument.numeric("count", groups.size()), Argument.numeric("max", Claims.MAX_GROUPS)));
        for (var group : groups) {
            // A member with no known name is shown by UUID.
            String members = group.members().stream().map(uuid -> {
                String name = Bukkit.getOfflinePlayer(uuid).getName();
                return name == null ? uuid.toString() : name;
            }).sorted(String.CASE_INSENSITIVE_ORDER).collect(Collectors.joining(", "));
            player.sendMessage(Component.translatable("w-claims.group.line", Argument.component("group", label(group)),
                    Argument.numeric("count", group.members().size()), Argument.string("members", members)));
        }
        return Command.SINGLE_SUCCESS;
    }

    private void say(Player player, String cue, Component message) {
        player.sendMessage(message);
        sounds.play(player, cue);
    }
}
