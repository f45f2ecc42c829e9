/*
 * Builds the Brigadier trees for /claim, /trust and /untrust and runs each subcommand against the
 * Claims store, the ClaimTool and the economy. Most handlers follow one order: turn the sender
 * into a player, find the region at the player's feet with standingIn, check rights with manages
 * or owns, then call a Claims write. An empty Optional from that write means the claim vanished
 * meanwhile. Each handler then answers through say, which pairs a message with a sound cue, and
 * returns Command.SINGLE_SUCCESS on success or 0 after reporting a refusal. The import and the
 * inactive report run through async on the scheduler, and restore answers once a future completes.
 * tell and replyAndLog copy output to the log for remote or console senders.
 */
package dev.torrivan.w.claims;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import dev.torrivan.w.api.EconomyService;
import dev.torrivan.w.api.GroupService.Group;
import dev.torrivan.w.api.JournalEvent;
import dev.torrivan.w.api.RegionService.Region;
import dev.torrivan.w.api.RegionService.Trust;
import dev.torrivan.w.api.SoundService;
import dev.torrivan.w.api.WScheduler;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.translation.Argument;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.translation.GlobalTranslator;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.entity.Player;

/** The claim commands: /claim, /trust and /untrust. */
final class ClaimCommands {

    /** Largest single {@code /claim buy}. */
    static final int MAX_BUY = 1_000_000;

    /**
     * The store every handler reads and writes; its Optional-returning writes come back empty when
     * the target claim no longer exists.
     */
    private final Claims claims;
    private final ClaimTool tool;
    /**
     * Read through the supplier on each use, so buy, subdivide and the flag handlers see the
     * current config rather than one captured at construction.
     */
    private final Supplier<ClaimsConfig> config;
    /**
     * The supplier may yield null, which buy reports as no economy instead of failing.
     */
    private final Supplier<EconomyService> economy;
    private final WScheduler scheduler;
    /**
     * The folder holding GriefPrevention's data; the importer expects a ClaimData directory inside
     * it.
     */
    private final Path griefPrevention;
    private final InactiveClaims inactive;
    private final Logger log;
    private final ClaimMenu menu;
    private final SoundService sounds;

    ClaimCommands(Claims claims, ClaimTool tool, Supplier<ClaimsConfig> config, Supplier<EconomyService> economy, WScheduler scheduler,
                  Path griefPrevention, InactiveClaims inactive, Logger log, SoundService sounds) {
        this.claims = claims;
        this.tool = tool;
        this.config = config;
        this.economy = economy;
        this.scheduler = scheduler;
        this.griefPrevention = griefPrevention;
        this.inactive = inactive;
        this.log = log;
        this.sounds = sounds;
        // The menu is given the same Claims, tool and scheduler, so the dialog and the chat
        // commands act on the same state.
        this.menu = new ClaimMenu(claims, tool, scheduler);
    }

    /** The /claim, /trust and /untrust command trees. */
    List<LiteralCommandNode<CommandSourceStack>> nodes() {
        // Built before the return so the level loop below can attach children; Brigadier hides any
        // node whose requires predicate fails for the sender.
        var trust = Commands.literal("trust").requires(permission("w.claims.claim"));
        // Without a level argument, a player or a group gets BUILD trust.
        var trustee = target().executes(ctx -> trust(sender(ctx), arg(ctx, "player"), Trust.BUILD));
        var group = ownerGroup().executes(ctx -> trustGroup(sender(ctx), arg(ctx, "group"), Trust.BUILD));
        // One literal per Trust value, named by Claims.name, so the level word accepts exactly the
        // levels the enum declares; each lambda captures that iteration's level.
        for (var level : Trust.values()) {
            trustee.then(Commands.literal(Claims.name(level)).executes(ctx -> trust(sender(ctx), arg(ctx, "player"), level)));
            group.then(Commands.literal(Claims.name(level)).executes(ctx -> trustGroup(sender(ctx), arg(ctx, "group"), level)));
        }
        // A bare /claim flag lists the flags; each flag then takes on, off or default, and default
        // passes null to reset it.
        var flag = Commands.literal("flag").executes(ctx -> flags(sender(ctx)));
        for (var f : Claims.Flag.values()) {
            flag.then(Commands.literal(f.key())
                    .then(Commands.literal("on").executes(ctx -> flag(sender(ctx), f, true)))
                    .then(Commands.literal("off").executes(ctx -> flag(sender(ctx), f, false)))
                    .then(Commands.literal("default").executes(ctx -> flag(sender(ctx), f, null))));
        }
        // Three roots are returned: /claim with its subcommands, /trust and /untrust. The admin
        // branches carry their own w.claims.admin requirement on top of the root's w.claims.claim.
        return List.of(Commands.literal("claim")
                .requires(permission("w.claims.claim"))
                .executes(ctx -> here(sender(ctx)))
                // ── everyone ─────────────────────────────────────────────────
                .then(Commands.literal("menu").executes(ctx -> menu(sender(ctx))))
                .then(Commands.literal("list").executes(ctx -> list(sender(ctx))))
                .then(Commands.literal("abandon").executes(ctx -> abandon(sender(ctx))))
                .then(Commands.literal("trusted").executes(ctx -> trusted(sender(ctx))))
                .then(Commands.literal("subdivide").executes(ctx -> subdivide(sender(ctx))))
                .then(Commands.literal("restrict").executes(ctx -> restrict(sender(ctx))))
                // A bare /claim name shows the usage; an argument sets the name.
                .then(Commands.literal("name")
                        .executes(ctx -> name(sender(ctx), null))
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(ctx -> name(sender(ctx), arg(ctx, "name")))))
                .then(flag)
                // ── buying area with money ───────────────────────────────────
                .then(Commands.literal("buy").requires(permission("w.claims.buy"))
                        .then(Commands.argument("blocks", IntegerArgumentType.integer(1, MAX_BUY))
                                .executes(ctx -> buy(sender(ctx), IntegerArgumentType.getInteger(ctx, "blocks")))))
                // ── admin ────────────────────────────────────────────────────
                .then(Commands.literal("delete").requires(permission("w.claims.admin"))
                        .executes(ctx -> delete(sender(ctx))))
                .then(Commands.literal("ignore").requires(permission("w.claims.admin"))
                        .executes(ctx -> ignore(sender(ctx))))
                .then(Commands.literal("server").requires(permission("w.claims.admin"))
                        .executes(ctx -> server(sender(ctx))))
                .then(Commands.literal("give-blocks").requires(permission("w.claims.admin"))
                        .then(Commands.argument("player", StringArgumentType.word()).suggests(ONLINE)
                                .then(Commands.argument("amount", IntegerArgumentType.integer())
                                        .executes(ctx -> giveBlocks(sender(ctx),
                                                arg(ctx, "player"), IntegerArgumentType.getInteger(ctx, "amount"))))))
                .then(Commands.literal("import").requires(permission("w.claims.admin"))
                        .then(Commands.literal("griefprevention")
                                .executes(ctx -> async(() -> importGriefPrevention(sender(ctx), false)))
                                .then(Commands.literal("--dry-run")
                                        .executes(ctx -> async(() -> importGriefPrevention(sender(ctx), true))))))
                .then(Commands.literal("inactive").requires(permission("w.claims.admin"))
                        .executes(ctx -> async(() -> inactive(sender(ctx)))))
                .then(Commands.literal("restore").requires(permission("w.claims.admin"))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(ctx -> restore(sender(ctx), arg(ctx, "player")))))
                .build(),
                trust.then(Commands.literal("group").then(group)).then(trustee).build(),
                Commands.literal("untrust")
                        .requires(permission("w.claims.claim"))
                        .then(Commands.literal("group").then(ownerGroup().executes(ctx -> untrustGroup(sender(ctx), arg(ctx, "group")))))
                        .then(target().executes(ctx -> untrust(sender(ctx), arg(ctx, "player")))).build());
    }

    /** Online player names starting with what was typed, ignoring case. */
    static final SuggestionProvider<CommandSourceStack> ONLINE = (ctx, builder) -> {
        // getRemainingLowerCase gives the typed prefix already lower-cased, so only the candidate
        // names need lowering, with the ROOT locale to avoid locale-specific case rules.
        String typed = builder.getRemainingLowerCase();
        Bukkit.getOnlinePlayers().stream().map(Player::getName)
                .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(typed)).forEach(builder::suggest);
        return builder.buildFuture();
    };

    /** who gets trust: {@code public}, or a name it can find. Tab-completes online names. */
    private static RequiredArgumentBuilder<CommandSourceStack, String> target() {
        // Suggests public on the same builder before the online names, so both appear in one list
        // when the prefix matches.
        return Commands.argument("player", StringArgumentType.word()).suggests((ctx, builder) -> {
            if ("public".startsWith(builder.getRemainingLowerCase())) builder.suggest("public");
            return ONLINE.getSuggestions(ctx, builder);
        });
    }

    /** One of the owner's own groups; suggests the groups of the owner of the claim at the feet. */
    private RequiredArgumentBuilder<CommandSourceStack, String> ownerGroup() {
        return Commands.argument("group", StringArgumentType.word()).suggests((ctx, builder) -> {
            // Only players get suggestions, and only inside a claim; the groups come from that
            // claim's owner, matching how ownersGroup looks names up, not from the person typing.
            if (sender(ctx) instanceof Player player)
                claims.regionAt(player.getLocation()).ifPresent(region -> suggest(builder, claims.groupsOf(region.owner())));
            return builder.buildFuture();
        });
    }

    /**
     * Filters group names by the typed prefix, ignoring case, in the same way ONLINE does for
     * player names.
     */
    static void suggest(SuggestionsBuilder builder, List<Group> groups) {
        String typed = builder.getRemainingLowerCase();
        groups.stream().map(Group::name)
                .filter(group -> group.toLowerCase(Locale.ROOT).startsWith(typed)).forEach(builder::suggest);
    }

    static CommandSender sender(CommandContext<CommandSourceStack> ctx) {
        return ctx.getSource().getSender();
    }

    /** A string argument by name. */
    static String arg(CommandContext<CommandSourceStack> ctx, String name) {
        return StringArgumentType.getString(ctx, name);
    }

    /** Requires the sender to hold the permission node. */
    static Predicate<CommandSourceStack> permission(String node) {
        // Tested against the sender each time Brigadier checks the node, so the node follows the
        // sender's current permissions.
        return source -> source.getSender().hasPermission(node);
    }

    /** The sender as a player, if it is one; says so and returns null if not. */
    static Player player(CommandSender sender) {
        // Callers stop on null; by then the players-only message has already been sent.
        if (sender instanceof Player p) return p;
        sender.sendMessage(Component.translatable("w-claims.players-only"));
        return null;
    }

    /** The region the player stands in, saying so when they stand in the wild. */
    private Region standingIn(Player player) {
        // Returns null after telling the player when nothing is claimed here; every caller in this
        // class then stops with 0.
        var region = claims.regionAt(player.getLocation()).orElse(null);
        if (region == null) say(player, "error", Component.translatable("w-claims.not-in-claim"));
        return region;
    }

    /** A name it can answer for, saying so when it cannot. */
    static OfflinePlayer find(CommandSender sender, String name, SoundService sounds) {
        // Looks only at accounts the server has cached by name, so a name with no cached account
        // is unknown; the sender then gets the message and the error cue, and null comes back.
        var player = Bukkit.getOfflinePlayerIfCached(name);
        if (player == null) {
            sender.sendMessage(Component.translatable("w-claims.unknown-player", Argument.string("player", name)));
            sounds.play(sender, "error");
        }
        return player;
    }

    /** The trustee a name resolves to, saying so when it does not. */
    private UUID trustee(CommandSender sender, String name) {
        // public, in any letter case, is checked before any lookup and maps to Region.PUBLIC, the
        // key the trust map uses for everyone.
        if (name.equalsIgnoreCase("public")) return Region.PUBLIC;
        var player = find(sender, name, sounds);
        return player == null ? null : player.getUniqueId();
    }

    /** What a trustee number stands for, for saying back: a name if it has one. */
    private Component who(UUID player, String typed) {
        // Trust keys hold players, groups and Region.PUBLIC in one UUID space, so the checks run
        // public first, then groups by id, then a player's known name, and only then fall back to
        // the text the sender typed.
        if (player.equals(Region.PUBLIC)) return Component.translatable("w-claims.everyone");
        var group = claims.group(player).orElse(null);
        if (group != null) return label(group);
        String name = Bukkit.getOfflinePlayer(player).getName();
        return Component.text(name == null ? typed : name);
    }

    /** A group named for people, as every place that names one does. */
    static Component label(Group group) {
        return Component.translatable("w-claims.group.named", Argument.string("group", group.name()));
    }

    /**
     * Whether the player may manage trust here, as Claims.allows decides for MANAGE; passing this
     * is the entry bar for the trust commands.
     */
    private boolean manages(Player player, Region region) {
        return claims.allows(player.getUniqueId(), region, Trust.MANAGE);
    }

    /**
     * A stronger test than manages: true for the owner, or when claims.ignoring or claims.staff
     * holds for the player. It guards naming, restricting, flags, and anything that grants or
     * touches manager trust.
     */
    private boolean owns(Player player, Region region) {
        return region.owner().equals(player.getUniqueId())
                || claims.ignoring(player.getUniqueId())
                || claims.staff(player.getUniqueId(), region);
    }

    /**
     * /claim, alone: the menu for Bedrock players, otherwise a description of the
     * claim here, or of the wild in chat.
     */
    int here(CommandSender sender) {
        var player = player(sender);
        if (player == null) return 0;
        var region = claims.regionAt(player.getLocation()).orElse(null);
        // Bedrock players always get the menu dialog, whether or not they stand in a claim.
        if (ClaimMenu.bedrock(player)) return menu(player);
        // Inside a claim the tool describes it; outside, the tool's description of the wild is
        // converted into chat form.
        if (region != null) tool.describe(player, region);
        else player.sendMessage(ClaimTool.inChat(tool.wild(player)));
        return Command.SINGLE_SUCCESS;
    }

    /** Opens the claim menu dialog. */
    int menu(CommandSender sender) {
        var player = player(sender);
        if (player == null) return 0;
        player.showDialog(menu.dialog(player));
        return Command.SINGLE_SUCCESS;
    }

    /** Your inventory: a claim a line, and what is still to spend. */
    int list(CommandSender sender) {
        var player = player(sender);
        if (player == null) return 0;
        // allowance is the total the player may claim and used is the summed area of owned
        // regions, so free is total minus used; for example 5000 allowed with claims of 1200 and
        // 800 gives used 2000 and free 3000.
        var owned = claims.regionsOf(player.getUniqueId());
        long total = claims.allowance(player);
        long used = owned.stream().mapToLong(Region::area).sum();
        // With no claims nothing is used, so the free figure shown is the whole allowance.
        if (owned.isEmpty()) {
            player.sendMessage(Component.translatable("w-claims.list.empty", Argument.numeric("free", total)));
            return Command.SINGLE_SUCCESS;
        }
        player.sendMessage(Component.translatable("w-claims.list.header", Argument.numeric("used", used),
                Argument.numeric("total", total), Argument.numeric("free", total - used)));
        // Each line gives the centre by integer halving; for example minX -10 and maxX 5 give x =
        // -5 / 2 = -2, since Java division truncates toward zero. A world that is not loaded is
        // shown by its raw id.
        for (var r : owned) {
            var world = Bukkit.getWorld(r.world());
            player.sendMessage(Component.translatable("w-claims.list.line",
                    Argument.string("world", world == null ? r.world().toString() : world.getName()),
                    Argument.numeric("x", (r.minX() + r.maxX()) / 2),
                    Argument.numeric("z", (r.minZ() + r.maxZ()) / 2),
                    Argument.numeric("width", r.width()), Argument.numeric("length", r.length()),
                    Argument.numeric("area", r.area()),
                    Argument.component("name", name(r))));
        }
        return Command.SINGLE_SUCCESS;
    }

    /** Lets go of the claim at the feet; staff may let go of a server claim. */
    int abandon(CommandSender sender) {
        var player = player(sender);
        var region = player == null ? null : standingIn(player);
        if (region == null) return 0;
        // server is true when claims.staff lets this player act on the claim; it both permits
        // abandoning a claim they do not own and picks the delete-style reply that names the
        // owner.
        boolean server = claims.staff(player.getUniqueId(), region);
        // Only the owner or staff may abandon; manage trust alone is not enough.
        if (!region.owner().equals(player.getUniqueId()) && !server) {
            say(player, "error", Component.translatable("w-claims.abandon.not-yours", Argument.string("owner", tool.owner(region))));
            return 0;
        }
        // Empty when the claim was removed in the meantime.
        if (claims.delete(region.id(), JournalEvent.Actor.player(player), "/claim abandon").isEmpty()) {
            say(player, "error", Component.translatable("w-claims.gone"));
            return 0;
        }
        // Subclaims get their own message, without a free-blocks count.
        if (region.subclaim()) {
            say(player, "success", Component.translatable("w-claims.subclaim.removed",
                    Argument.numeric("width", region.width()), Argument.numeric("length", region.length())));
        } else {
            // free is read only after the delete has succeeded.
            say(player, "success", server
                    ? Component.translatable("w-claims.delete.done", Argument.string("owner", tool.owner(region)),
                    Argument.numeric("width", region.width()), Argument.numeric("length", region.length()))
                    : Component.translatable("w-claims.abandon.done", Argument.numeric("width", region.width()),
                    Argument.numeric("length", region.length()), Argument.numeric("free", tool.free(player))));
        }
        return Command.SINGLE_SUCCESS;
    }

    /** Lists who is trusted in the claim here. */
    int trusted(CommandSender sender) {
        var player = player(sender);
        var region = player == null ? null : standingIn(player);
        if (region == null) return 0;
        // Listing trust needs manage rights, the same bar as changing it.
        if (!manages(player, region)) {
            say(player, "error", Component.translatable("w-claims.trust.no-permission", Argument.string("owner", tool.owner(region))));
            return 0;
        }
        if (region.trust().isEmpty()) {
            player.sendMessage(Component.translatable("w-claims.trusted.none"));
        } else {
            player.sendMessage(Component.translatable("w-claims.trusted.header", Argument.string("owner", tool.owner(region))));
            // Entries are sorted by Trust in enum declaration order; the UUID text is passed as
            // the typed name, so an unresolvable trustee is shown by its id.
            region.trust().entrySet().stream().sorted(Map.Entry.comparingByValue()).forEach(e ->
                    player.sendMessage(Component.translatable("w-claims.trusted.line",
                            Argument.component("player", who(e.getKey(), e.getKey().toString())),
                            Argument.component("level", Component.translatable("w-claims.level." + Claims.name(e.getValue()))))));
        }
        // A subclaim also says whether it is restricted or inherits, chosen from its restricted
        // state.
        if (region.subclaim()) {
            player.sendMessage(Component.translatable(region.restricted()
                    ? "w-claims.trusted.restricted" : "w-claims.trusted.inherits"));
        }
        return Command.SINGLE_SUCCESS;
    }

    /** Buys claim blocks with money. */
    int buy(CommandSender sender, int blocks) {
        var player = player(sender);
        if (player == null) return 0;
        // The config is read once, so every setting used in this purchase comes from the same
        // snapshot.
        var c = config.get();
        if (c.buyingOff()) {
            say(player, "error", Component.translatable("w-claims.buy.off"));
            return 0;
        }
        var money = economy.get();
        if (money == null) {
            say(player, "error", Component.translatable("w-claims.buy.no-economy"));
            return 0;
        }
        var currency = money.currency();
        // The currency parses the configured price each time; an empty result stops the purchase
        // before any money moves.
        var price = currency.parse(c.pricePerBlock());
        // An unreadable price is the server's mistake to say, not one for the buyer to get.
        if (price.isEmpty()) {
            say(player, "error", Component.translatable("w-claims.buy.bad-price"));
            return 0;
        }
        long cost;
        // Better to refuse than to charge a wrapped number.
        try {
            // multiplyExact throws instead of wrapping; for example a price of 10^13 for 10^6
            // blocks would be 10^19, beyond Long.MAX_VALUE of about 9.22 × 10^18, so the buyer is
            // refused with too-large.
            cost = Math.multiplyExact(price.getAsLong(), blocks);
        } catch (ArithmeticException e) {
            say(player, "error", Component.translatable("w-claims.buy.too-large"));
            return 0;
        }

        var actor = JournalEvent.Actor.player(player);
        String cause = "/claim buy " + blocks;
        var account = EconomyService.Account.player(player.getUniqueId());
        // Money moves from the player's account to WORLD first, and blocks are granted only
        // afterwards, so a refused payment never grants blocks.
        var paid = money.transfer(account, EconomyService.Account.WORLD, currency, cost, actor, cause);
        // Only the two listed statuses refuse; any other status counts as paid. The insufficient
        // message shows the cost and the balance the transfer reported.
        switch (paid.status()) {
            case INSUFFICIENT_FUNDS -> {
                say(player, "error", Component.translatable("w-claims.buy.insufficient",
                        Argument.string("cost", currency.format(cost)),
                        Argument.string("balance", currency.format(paid.fromBalance()))));
                return 0;
            }
            case TOO_LARGE -> {
                say(player, "error", Component.translatable("w-claims.buy.too-large"));
                return 0;
            }
            default -> { /* the money moved: add the blocks */ }
        }

        // When the bonus cannot be added, the same amount goes back from WORLD with the cause
        // marked as a refund, so the journal holds both transfers.
        if (claims.addBonus(player.getUniqueId(), blocks, actor, cause).isEmpty()) {
            // The bonus could not be added: give the money back.
            money.transfer(EconomyService.Account.WORLD, account, currency, cost, actor, cause + " (refund)");
            say(player, "error", Component.translatable("w-claims.buy.too-large"));
            return 0;
        }
        // free is read after the bonus was added; the money cue marks the purchase.
        say(player, "money", Component.translatable("w-claims.buy.done", Argument.numeric("blocks", blocks),
                Argument.string("cost", currency.format(cost)), Argument.numeric("free", tool.free(player))));
        return Command.SINGLE_SUCCESS;
    }

    /**
     * The checks run in a fixed order, each stopping with 0: manage rights, then owner-only MANAGE
     * grants, then the name, then not the owner, then not public as manager, then no non-owner
     * touching an existing manager. Only after all of them is the trust written.
     */
    int trust(CommandSender sender, String name, Trust level) {
        var player = player(sender);
        var region = player == null ? null : standingIn(player);
        if (region == null) return 0;
        if (!manages(player, region)) {
            say(player, "error", Component.translatable("w-claims.trust.no-permission", Argument.string("owner", tool.owner(region))));
            return 0;
        }
        // Appointing another manager is the one thing here a claim member cannot do.
        if (level == Trust.MANAGE && !owns(player, region)) {
            say(player, "error", Component.translatable("w-claims.trust.owner-only", Argument.string("owner", tool.owner(region))));
            return 0;
        }
        // trustee has already reported an unknown name to the player.
        UUID who = trustee(player, name);
        if (who == null) return 0;
        // The owner cannot be given trust in their own claim.
        if (who.equals(region.owner())) {
            say(player, "error", Component.translatable("w-claims.trust.is-owner", Argument.string("player", tool.owner(region))));
            return 0;
        }
        // Only the owner may change the level of an existing manager.
        Trust before = region.trust().get(who);
        // Everyone may never be given manage trust.
        if (who.equals(Region.PUBLIC) && level == Trust.MANAGE) {
            say(player, "error", Component.translatable("w-claims.trust.public-manage"));
            return 0;
        }
        // Without this check, a manager could re-level or demote another manager; only owns passes
        // it.
        if (before == Trust.MANAGE && !owns(player, region)) {
            say(player, "error", Component.translatable("w-claims.untrust.manager", Argument.string("owner", tool.owner(region))));
            return 0;
        }
        // Empty when the claim was removed in the meantime.
        if (claims.trust(region.id(), who, level, JournalEvent.Actor.player(player),
                "/trust " + name + " " + Claims.name(level)).isEmpty()) {
            say(player, "error", Component.translatable("w-claims.gone"));
            return 0;
        }
        // The success key is chosen per level: w-claims.trust.done. followed by Claims.name of the
        // level.
        say(player, "success",
                Component.translatable("w-claims.trust.done." + Claims.name(level), Argument.component("player", who(who, name))));
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Mirrors trust, but passing a null level to claims.trust removes the entry instead of setting
     * one.
     */
    int untrust(CommandSender sender, String name) {
        var player = player(sender);
        var region = player == null ? null : standingIn(player);
        if (region == null) return 0;
        if (!manages(player, region)) {
            say(player, "error", Component.translatable("w-claims.trust.no-permission", Argument.string("owner", tool.owner(region))));
            return 0;
        }
        UUID who = trustee(player, name);
        if (who == null) return 0;
        Trust before = region.trust().get(who);
        // A trustee with no entry is told so without an error cue, since sendMessage is used here
        // rather than say.
        if (before == null) {
            player.sendMessage(Component.translatable("w-claims.untrust.not-trusted", Argument.component("player", who(who, name))));
            return 0;
        }
        // Only someone who owns the claim may remove a manager.
        if (before == Trust.MANAGE && !owns(player, region)) {
            say(player, "error", Component.translatable("w-claims.untrust.manager", Argument.string("owner", tool.owner(region))));
            return 0;
        }
        if (claims.trust(region.id(), who, null, JournalEvent.Actor.player(player), "/untrust " + name).isEmpty()) {
            say(player, "error", Component.translatable("w-claims.gone"));
            return 0;
        }
        say(player, "success", Component.translatable("w-claims.untrust.done", Argument.component("player", who(who, name))));
        return Command.SINGLE_SUCCESS;
    }

    /** One of the owner's groups, said here rather than in every command that needs it. */
    private Group ownersGroup(Player player, Region region, String name) {
        // Groups are looked up among the claim owner's groups, not the sender's, so a manager
        // acting on a group uses the owner's group names; when the sender is not the owner, the
        // error names that owner.
        var group = claims.group(region.owner(), name).orElse(null);
        if (group == null) {
            say(player, "error", region.owner().equals(player.getUniqueId())
                    ? Component.translatable("w-claims.group.unknown", Argument.string("group", name))
                    : Component.translatable("w-claims.group.unknown-of", Argument.string("owner", tool.owner(region)),
                    Argument.string("group", name)));
        }
        return group;
    }

    /**
     * Runs the same rights checks as trust, but keys the trust map by the group's id instead of a
     * player's.
     */
    int trustGroup(CommandSender sender, String name, Trust level) {
        var player = player(sender);
        var region = player == null ? null : standingIn(player);
        if (region == null) return 0;
        if (!manages(player, region)) {
            say(player, "error", Component.translatable("w-claims.trust.no-permission", Argument.string("owner", tool.owner(region))));
            return 0;
        }
        if (level == Trust.MANAGE && !owns(player, region)) {
            say(player, "error", Component.translatable("w-claims.trust.owner-only", Argument.string("owner", tool.owner(region))));
            return 0;
        }
        var group = ownersGroup(player, region, name);
        if (group == null) return 0;
        // A group already at MANAGE can only be changed by someone who owns the claim.
        if (region.trust().get(group.id()) == Trust.MANAGE && !owns(player, region)) {
            say(player, "error", Component.translatable("w-claims.untrust.manager", Argument.string("owner", tool.owner(region))));
            return 0;
        }
        // The cause uses the group's stored name rather than the typed one, so the journal shows
        // its stored spelling.
        String cause = "/trust group " + group.name() + " " + Claims.name(level);
        if (claims.trust(region.id(), group.id(), level, JournalEvent.Actor.player(player), cause).isEmpty()) {
            say(player, "error", Component.translatable("w-claims.gone"));
            return 0;
        }
        say(player, "success", Component.translatable("w-claims.trust.done." + Claims.name(level), Argument.component("player", label(group))));
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Mirrors untrust for groups: the entry is found and removed by the group's id, with a null
     * level.
     */
    int untrustGroup(CommandSender sender, String name) {
        var player = player(sender);
        var region = player == null ? null : standingIn(player);
        if (region == null) return 0;
        if (!manages(player, region)) {
            say(player, "error", Component.translatable("w-claims.trust.no-permission", Argument.string("owner", tool.owner(region))));
            return 0;
        }
        var group = ownersGroup(player, region, name);
        if (group == null) return 0;
        // A group's level is recorded against its id, not a player's.
        var before = region.trust().get(group.id());
        if (before == null) {
            player.sendMessage(Component.translatable("w-claims.untrust.not-trusted", Argument.component("player", label(group))));
            return 0;
        }
        if (before == Trust.MANAGE && !owns(player, region)) {
            say(player, "error", Component.translatable("w-claims.untrust.manager", Argument.string("owner", tool.owner(region))));
            return 0;
        }
        if (claims.trust(region.id(), group.id(), null, JournalEvent.Actor.player(player),
                "/untrust group " + group.name()).isEmpty()) {
            say(player, "error", Component.translatable("w-claims.gone"));
            return 0;
        }
        say(player, "success", Component.translatable("w-claims.untrust.done", Argument.component("player", label(group))));
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Reached only with the w.claims.admin node, so no ownership check is made here; it deletes
     * top claims and subclaims alike.
     */
    int delete(CommandSender sender) {
        var player = player(sender);
        var region = player == null ? null : standingIn(player);
        if (region == null) return 0;
        if (claims.delete(region.id(), JournalEvent.Actor.player(player), "/claim delete").isEmpty()) {
            say(player, "error", Component.translatable("w-claims.gone"));
            return 0;
        }
        say(player, "success", Component.translatable(region.subclaim()
                        ? "w-claims.subclaim.deleted" : "w-claims.delete.done",
                Argument.string("owner", tool.owner(region)),
                Argument.numeric("width", region.width()), Argument.numeric("length", region.length())));
        return Command.SINGLE_SUCCESS;
    }

    int ignore(CommandSender sender) {
        var player = player(sender);
        if (player == null) return 0;
        // toggleIgnore returns the new state, which picks the on or off message.
        say(player, "success", Component.translatable(claims.toggleIgnore(player.getUniqueId()) ? "w-claims.ignore.on" : "w-claims.ignore.off"));
        return Command.SINGLE_SUCCESS;
    }

    int server(CommandSender sender) {
        var player = player(sender);
        if (player == null) return 0;
        // toggleServer returns the new state for this player, which picks the message.
        say(player, "success", Component.translatable(tool.toggleServer(player.getUniqueId()) ? "w-claims.server.on" : "w-claims.server.off"));
        return Command.SINGLE_SUCCESS;
    }

    /** Toggles subdivide mode for the claim tool. */
    int subdivide(CommandSender sender) {
        var player = player(sender);
        if (player == null) return 0;
        // When turning the mode on, the message names the configured tool item through its
        // translation key, so each client renders it in its own language.
        say(player, "success", tool.toggleSubdivide(player.getUniqueId())
                ? Component.translatable("w-claims.subdivide.on", Argument.component("tool",
                        Component.translatable(config.get().toolItem().translationKey())))
                : Component.translatable("w-claims.subdivide.off"));
        return Command.SINGLE_SUCCESS;
    }

    // Toggles whether a subclaim is restricted and says which state it is in now.
    int restrict(CommandSender sender) {
        var player = player(sender);
        var region = player == null ? null : standingIn(player);
        if (region == null) return 0;
        // Top claims are refused before ownership is checked, so anyone standing in a top claim
        // hears that it is not a subclaim.
        if (!region.subclaim()) {
            say(player, "error", Component.translatable("w-claims.restrict.not-subclaim"));
            return 0;
        }
        if (!owns(player, region)) {
            say(player, "error", Component.translatable("w-claims.restrict.not-yours", Argument.string("owner", tool.owner(region))));
            return 0;
        }
        // The new state is the opposite of the region as read by standingIn, and the reply reports
        // that same value.
        boolean restricted = !region.restricted();
        if (claims.restrict(region.id(), restricted, JournalEvent.Actor.player(player), "/claim restrict").isEmpty()) {
            say(player, "error", Component.translatable("w-claims.gone"));
            return 0;
        }
        say(player, "success", Component.translatable(restricted ? "w-claims.restrict.on" : "w-claims.restrict.off"));
        return Command.SINGLE_SUCCESS;
    }

    /** A claim's name, laid out for a line that follows with more text. */
    private Component name(Region region) {
        // A null name gives an empty component; a set name is followed by one space, so the list
        // line reads on and has no doubled space when there is no name.
        String name = claims.claimName(region.id());
        return name == null ? Component.empty()
                : Component.translatable("w-claims.list.name", Argument.string("name", name)).append(Component.space());
    }

    // Sets or clears ("off") the name of the claim here; without a name it shows the usage.
    int name(CommandSender sender, String name) {
        var player = player(sender);
        var region = player == null ? null : standingIn(player);
        if (region == null) return 0;
        if (!owns(player, region)) {
            say(player, "error", Component.translatable("w-claims.name.not-yours", Argument.string("owner", tool.owner(region))));
            return 0;
        }
        // A bare /claim name arrives here with null, shows the usage and returns 0.
        if (name == null) {
            player.sendMessage(Component.translatable("w-claims.name.usage"));
            return 0;
        }
        // The greedy argument is stripped of surrounding whitespace; off in any case clears the
        // name, and anything else must match Claims.CLAIM_NAME in full.
        String wanted = name.strip();
        boolean clear = wanted.equalsIgnoreCase("off");
        if (!clear && !Claims.CLAIM_NAME.matcher(wanted).matches()) {
            say(player, "error", Component.translatable("w-claims.name.invalid"));
            return 0;
        }
        // Clearing passes null to rename; the cause records the stripped text as typed.
        if (claims.rename(region.id(), clear ? null : wanted,
                JournalEvent.Actor.player(player), "/claim name " + wanted).isEmpty()) {
            say(player, "error", Component.translatable("w-claims.gone"));
            return 0;
        }
        say(player, "success", clear ? Component.translatable("w-claims.name.cleared")
                : Component.translatable("w-claims.name.set", Argument.string("name", wanted)));
        return Command.SINGLE_SUCCESS;
    }

    /** The whole claim a flag is set on: the claim here, or the top claim when standing in a subclaim. */
    private Region claimOf(Region region) {
        // A subclaim whose parent cannot be found gives null, and the caller then returns 0.
        return region.subclaim() ? claims.byId(region.parent()).orElse(null) : region;
    }

    static Component flagName(Claims.Flag flag) {
        return Component.translatable("w-claims.flag." + flag.key());
    }

    static Component state(boolean on) {
        return Component.translatable(on ? "w-claims.flag.on" : "w-claims.flag.off");
    }

    /** The claim's flags, each with its state, a toggle and where its value comes from. */
    int flags(CommandSender sender) {
        var player = player(sender);
        var region = player == null ? null : standingIn(player);
        var claim = region == null ? null : claimOf(region);
        if (claim == null) return 0;
        // Ownership is judged on the whole claim, not on the subclaim the player stands in.
        boolean owner = owns(player, claim);
        player.sendMessage(Component.translatable("w-claims.flag.header", Argument.string("owner", tool.owner(claim))));
        for (var f : Claims.Flag.values()) {
            // on is the effective state that claims.flag reports for the claim.
            boolean on = claims.flag(claim, f);
            // A flag is changeable only by an owner, and only when claims.canChange allows that
            // player that flag.
            boolean changeable = owner && claims.canChange(player, f);
            // A changeable flag can be toggled with a click.
            var toggle = !changeable ? Tag.styling(style -> {})
                    : Tag.styling(
                            ClickEvent.runCommand("/claim flag " + f.key() + (on ? " off" : " on")),
                            HoverEvent.showText(Component.translatable("w-claims.flag.click", Argument.component("state", state(!on)))));
            // Owners see fixed for flags they cannot change; otherwise the source is custom when
            // flagSet holds a value for this claim and default when it returns null.
            var source = owner && !changeable ? "fixed"
                    : claims.flagSet(claim.id(), f) != null ? "custom" : "default";
            player.sendMessage(Component.translatable("w-claims.flag.line",
                    Argument.component("flag", flagName(f)),
                    Argument.component("state", state(on)),
                    Argument.tag("toggle", toggle),
                    Argument.component("source", Component.translatable("w-claims.flag." + source))));
        }
        return Command.SINGLE_SUCCESS;
    }

    /**
     * on has three values: true and false set the flag, and null returns it to its default,
     * matching the on, off and default literals.
     */
    int flag(CommandSender sender, Claims.Flag flag, Boolean on) {
        var player = player(sender);
        var region = player == null ? null : standingIn(player);
        var claim = region == null ? null : claimOf(region);
        if (claim == null) return 0;
        if (!owns(player, claim)) {
            say(player, "error", Component.translatable("w-claims.flag.not-yours", Argument.string("owner", tool.owner(claim))));
            return 0;
        }
        // Even an owner is refused when canChange locks the flag for them.
        if (!claims.canChange(player, flag)) {
            say(player, "error", Component.translatable("w-claims.flag.locked", Argument.component("flag", flagName(flag))));
            return 0;
        }
        // For example, the default literal records the cause with the word default for a null
        // value.
        String cause = "/claim flag " + flag.key() + " " + (on == null ? "default" : on ? "on" : "off");
        // Report the state of the claim as written, not as read above.
        var now = claims.setFlag(claim.id(), flag, on, JournalEvent.Actor.player(player), cause).orElse(null);
        if (now == null) {
            say(player, "error", Component.translatable("w-claims.gone"));
            return 0;
        }
        // The state reported is read from the claim that setFlag returned, so a reset shows the
        // default the flag fell back to.
        say(player, "success", Component.translatable(on == null ? "w-claims.flag.reset" : "w-claims.flag.set",
                Argument.component("flag", flagName(flag)), Argument.component("state", state(claims.flag(now, flag)))));
        return Command.SINGLE_SUCCESS;
    }

    /**
     * amount is an unbounded integer, so a negative amount is passed on as is; when addBonus
     * returns empty, the message shows the bonus the player still has.
     */
    int giveBlocks(CommandSender sender, String name, int amount) {
        var target = find(sender, name, sounds);
        if (target == null) return 0;
        // Prefer the account's current name over the typed one.
        String shown = target.getName() == null ? name : target.getName();
        // Any sender may run this, console included; the journal actor is built from the sender
        // rather than from a player.
        var bonus = claims.addBonus(target.getUniqueId(), amount, JournalEvent.Actor.sender(sender), "/claim give-blocks " + shown + " " + amount);
        if (bonus.isEmpty()) {
            say(sender, "error", Component.translatable("w-claims.give-blocks.below-zero",
                    Argument.string("player", shown), Argument.numeric("bonus", claims.bonus(target.getUniqueId()))));
            return 0;
        }
        say(sender, "success", Component.translatable("w-claims.give-blocks.done",
                Argument.string("player", shown), Argument.numeric("bonus", bonus.getAsLong())));
        return Command.SINGLE_SUCCESS;
    }

    // ─── The inactive lifecycle ────────────────────────────────────────────

    /** What the inactive sweep would remove, and when it next checks. */
    void inactive(CommandSender sender) {
        // A plan.days() of 0 means the sweep is off, and nothing else is shown.
        var plan = inactive.plan();
        if (plan.days() == 0) {
            tell(sender, Component.translatable("w-claims.inactive.off"));
            return;
        }
        // Rounds the wait up to whole minutes and never below zero; for example 61,000 ms left
        // gives (61,000 + 59,999) / 60,000 = 2 minutes, and a check overdue by 2 minutes gives
        // -60,001 / 60,000 = -1, clamped to 0.
        long minutes = Math.max(0, (inactive.nextCheck() - System.currentTimeMillis() + 59_999) / 60_000);
        tell(sender, Component.translatable("w-claims.inactive.header", Argument.numeric("days", plan.days()),
                Argument.numeric("hours", minutes / 60), Argument.numeric("minutes", minutes % 60)));
        // The none line appears only when both lists are empty; otherwise each non-empty list
        // prints under its own header.
        if (plan.due().isEmpty() && plan.soon().isEmpty()) {
            tell(sender, Component.translatable("w-claims.inactive.none"));
            return;
        }
        owners(sender, "w-claims.inactive.due", plan.due());
        owners(sender, "w-claims.inactive.soon", plan.soon());
    }

    /** A list of owners and their claims; a console is shown all of them, a player is not spammed. */
    void owners(CommandSender sender, String header, List<InactiveClaims.Owner> owners) {
        // An empty list prints nothing, not even its header.
        if (owners.isEmpty()) return;
        // The count is of claims summed over all owners, not of owners.
        tell(sender, Component.translatable(header, Argument.numeric("count",
                owners.stream().mapToInt(o -> o.claims().size()).sum())));
        long now = System.currentTimeMillis();
        // Players see at most LINES_SHOWN owners while other senders see all; for example 25
        // owners give 10 lines and a closing line counting 15 more.
        int shown = sender instanceof Player ? Math.min(owners.size(), LINES_SHOWN) : owners.size();
        for (var o : owners.subList(0, shown)) {
            // An owner with no known name is shown by UUID.
            String name = Bukkit.getOfflinePlayer(o.owner()).getName();
            String ids = o.claims().stream().map(r -> String.valueOf(r.id())).collect(Collectors.joining(", "));
            // A lastSeen of 0 takes the never message; otherwise the age is in whole days, rounded
            // down, so 3.5 days shows as 3.
            tell(sender, o.lastSeen() == 0
                    ? Component.translatable("w-claims.inactive.never", Argument.string("player", name == null ? o.owner().toString() : name),
                    Argument.string("claims", ids))
                    : Component.translatable("w-claims.inactive.line", Argument.string("player", name == null ? o.owner().toString() : name),
                    Argument.numeric("days", (now - o.lastSeen()) / InactiveClaims.DAY), Argument.string("claims", ids)));
        }
        if (shown < owners.size()) {
            sender.sendMessage(Component.translatable("w-claims.more", Argument.numeric("count", owners.size() - shown)));
        }
    }

    /**
     * A UUID skips the cached-name lookup, so an owner without a cached name can still be
     * restored. The command returns success at once and reports only when the future completes.
     */
    int restore(CommandSender sender, String name) {
        // A UUID is accepted as well as a name.
        var uuid = parseUuid(name);
        var target = uuid != null ? Bukkit.getOfflinePlayer(uuid) : find(sender, name, sounds);
        if (target == null) return 0;
        String shown = target.getName() == null ? name : target.getName();
        // The callback has three outcomes: a failure is logged with its cause and the sender is
        // told; nothing restored, already present or blocked gives the none message; anything else
        // gets a logged summary followed by one line per blocked claim.
        claims.restore(target.getUniqueId(), JournalEvent.Actor.sender(sender), "/claim restore " + shown)
                .whenComplete((r, error) -> {
                    if (error != null) {
                        log.log(Level.SEVERE, "Could not restore " + shown + "'s claims", error);
                        tell(sender, Component.translatable("w-claims.restore.failed"));
                    } else if (r.restored() == 0 && r.already() == 0 && r.blocked().isEmpty()) {
                        tell(sender, Component.translatable("w-claims.restore.none", Argument.string("player", shown)));
                    } else {
                        replyAndLog(sender, Component.translatable("w-claims.restore.done", Argument.string("player", shown),
                                Argument.numeric("count", r.restored()), Argument.numeric("already", r.already()),
                                Argument.numeric("blocked", r.blocked().size())));
                        // Claims that could not come back, with the owner of the claim in the way.
                        r.blocked().forEach((c, there) -> {
                            // Each blocked claim is placed by its minimum corner and its world,
                            // and names the owner of the claim in the way.
                            var world = Bukkit.getWorld(c.world());
                            tell(sender, Component.translatable("w-claims.restore.blocked",
                                    Argument.numeric("x", c.minX()), Argument.numeric("z", c.minZ()),
                                    Argument.string("world", world == null ? c.world().toString() : world.getName()),
                                    Argument.string("owner", tool.owner(there))));
                        });
                    }
                });
        return Command.SINGLE_SUCCESS;
    }

    /** A parsed UUID, or null for anything that is not one. */
    private static UUID parseUuid(String text) {
        // UUID.fromString throws IllegalArgumentException on malformed text, which here just means
        // the text is treated as a name.
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Runs the work off the main thread. */
    private int async(Runnable work) {
        // Returns success as soon as the work is scheduled; the work's own return value, such as
        // the import plan, is discarded, and results reach the sender only through messages.
        scheduler.runAsync(work);
        return Command.SINGLE_SUCCESS;
    }

    /** Logs the summary, and sends it to the sender unless that is the console. */
    private void replyAndLog(CommandSender sender, Component summary) {
        // Logged in English.
        log.info(sender.getName() + ": " + PlainTextComponentSerializer.plainText().serialize(
                GlobalTranslator.render(summary, Locale.ENGLISH)));
        // The console already sees the log line, so only other senders get the message itself.
        if (!(sender instanceof ConsoleCommandSender)) sender.sendMessage(summary);
    }

    /** Sends the message and plays the sound cue. */
    private void say(Audience to, String cue, Component message) {
        // cue names the sound SoundService plays for this audience, such as error, success or
        // money.
        to.sendMessage(message);
        sounds.play(to, cue);
    }

    /** One line, to whoever asked, and to the log too if they asked over RCON. */
    private void tell(CommandSender sender, Component message) {
        sender.sendMessage(message);
        // Only RCON senders get a log copy, rendered to English plain text; console and player
        // output is not logged here.
        if (sender instanceof RemoteConsoleCommandSender) {
            log.info(sender.getName() + ": " + PlainTextComponentSerializer.plainText().serialize(
                    GlobalTranslator.render(message, Locale.ENGLISH)));
        }
    }

    // ─── The importer ──────────────────────────────────────────────────────

    /** How many lines a player is shown before the rest is counted. */
    static final int LINES_SHOWN = 10;

    /** Ticks played, or 0 when the statistic cannot be read. */
    private static long playTicks(UUID player) {
        // Any runtime failure while reading the statistic counts as no play time, rather than
        // aborting the import.
        try {
            return Bukkit.getOfflinePlayer(player).getStatistic(Statistic.PLAY_ONE_MINUTE);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Reads GriefPrevention's claim files, prints what it would do, and — unless
     * asked not to — does it. {@code --dry-run} reports the plan and writes nothing.
     */
    GriefPreventionImport.Plan importGriefPrevention(CommandSender sender, boolean dryRun) {
        // The import needs GriefPrevention's ClaimData folder; a missing folder or database
        // storage stops it before anything is read, and the method returns null.
        var claimData = griefPrevention.resolve("ClaimData");
        if (!Files.isDirectory(claimData)) {
            tell(sender, Component.translatable("w-claims.import.missing", Argument.string("path", claimData.toString())));
            return null;
        }
        if (GriefPreventionImport.usesDatabase(griefPrevention)) {
            // Only GriefPrevention's file storage can be imported.
            tell(sender, Component.translatable("w-claims.import.database"));
            return null;
        }
        // Loaded worlds are keyed by their lower-cased name and passed to the reader to map the
        // world names in the files to UUIDs.
        var worlds = new HashMap<String, UUID>();
        Bukkit.getWorlds().forEach(world -> worlds.put(world.getName().toLowerCase(Locale.ROOT), world.getUID()));
        GriefPreventionImport.Read read;
        try {
            read = GriefPreventionImport.read(griefPrevention, worlds);
        } catch (IOException e) {
            // An IOException without a message still formats, because String.valueOf turns null
            // into the text null.
            tell(sender, Component.translatable("w-claims.import.read-failed",
                    Argument.string("path", griefPrevention.toString()), Argument.string("error", String.valueOf(e.getMessage()))));
            return null;
        }
        // The plan decides which of the read claims to adopt; tool::owner lets it name the owners
        // of claims already in place.
        var plan = GriefPreventionImport.plan(read, claims, tool::owner);

        // Problems from reading and from planning share one list, and adoption adds overlap
        // problems below, so all of them are reported together.
        List<GriefPreventionImport.Problem> problems = new ArrayList<>(read.problems());
        problems.addAll(plan.problems());
        List<Claims.Adopted> imported = new ArrayList<>();
        // Each player's allowance counts their play ticks, read through playTicks on every call.
        ToLongFunction<UUID> allowance = player -> claims.allowance(player, playTicks(player));
        // The players considered for top-ups come from the read data and the planned claims.
        Set<UUID> players = GriefPreventionImport.players(read, plan.claims());
        Map<UUID, Long> topUps;

        // A dry run writes nothing: it treats every planned claim as imported and measures top-ups
        // as if their areas were already used; for example a player using 100 blocks with planned
        // claims of 200 and 300 is measured at 600.
        if (dryRun) {
            imported.addAll(plan.claims());
            var planned = new HashMap<UUID, Long>();
            plan.claims().forEach(claim -> planned.merge(claim.owner(), claim.area(), Long::sum));
            // What would be used once the planned claims are added.
            topUps = GriefPreventionImport.topUps(read, players,
                    player -> claims.used(player) + planned.getOrDefault(player, 0L),
                    allowance);
        } else {
            var actor = JournalEvent.Actor.sender(sender);
            String cause = "/claim import griefprevention";
            // The loop below pairs the results with plan.claims() by index, so it needs one result
            // per planned claim, in the same order.
            var adopted = claims.adopt(plan.claims(), "claim.import", actor, cause);
            // A claim that overlaps is reported as a problem rather than aborting the import.
            for (int i = 0; i < adopted.size(); i++) {
                var claim = plan.claims().get(i);
                // Overlapping claims become problems that name the owner in the way, while the
                // rest of the import goes on.
                if (adopted.get(i).status() == Claims.Status.OK) imported.add(claim);
                else problems.add(new GriefPreventionImport.Problem(claim.from(), "overlaps",
                        tool.owner(adopted.get(i).conflict())));
            }
            // Top-ups are computed after adoption, so claims::used already counts the claims just
            // adopted; each top-up is then granted as a bonus under the import cause.
            topUps = GriefPreventionImport.topUps(read, players, claims::used, allowance);
            topUps.forEach((player, blocks) -> claims.addBonus(player, blocks, actor, cause));
        }

        // Area and count cover only top claims, while subclaims and trust entries, which include
        // the subclaims' own, are summed separately.
        long area = imported.stream().mapToLong(Claims.Adopted::area).sum();
        int subclaims = imported.stream().mapToInt(claim -> claim.subclaims().size()).sum();
        // Trust entries of top claims and their subclaims.
        int trusted = imported.stream().mapToInt(claim -> claim.trust().size()
                + claim.subclaims().stream().mapToInt(sub -> sub.trust().size()).sum()).sum();

        // skipped is what remains of the files read after imported top claims, their subclaims and
        // already-present claims; for example 10 files, 6 imported, 2 subclaims and 1 already give
        // 1 skipped.
        replyAndLog(sender, Component.translatable(dryRun ? "w-claims.import.dry-run" : "w-claims.import.done",
                Argument.numeric("files", read.files()), Argument.numeric("count", imported.size()),
                Argument.numeric("subclaims", subclaims), Argument.numeric("area", area),
                Argument.numeric("trusted", trusted),
                Argument.numeric("players", topUps.size()),
                Argument.numeric("blocks", topUps.values().stream().mapToLong(Long::longValue).sum()),
                Argument.numeric("already", plan.already()),
                Argument.numeric("skipped", read.files() - imported.size() - subclaims - plan.already())));

        // Problems are capped at LINES_SHOWN for players, as in owners, with the rest counted in a
        // final line.
        int shown = sender instanceof Player ? Math.min(problems.size(), LINES_SHOWN) : problems.size();
        for (var p : problems.subList(0, shown)) {
            // Each problem picks its message by key, such as overlaps from the adoption loop
            // above.
            tell(sender, Component.translatable("w-claims.import.problem." + p.key(),
                    Argument.string("file", p.file()), Argument.string("detail", p.detail())));
        }
        if (shown < problems.size()) {
            sender.sendMessage(Component.translatable("w-claims.more", Argument.numeric("count", problems.size() - shown)));
        }
        // The plan is returned in both modes, while the early exits above return null.
        return plan;
    }
}
