/*
 * Keeps named item loadouts in memory and copies them to two SQL tables when storage exists.
 * Players get them through Brigadier commands, a dialog menu and a first-join hook. The
 * constructor loads kits and per-player claim times only after the store's migration, and the
 * resulting future gates the starter kit. A claim passes through off, find, canUse and wait before
 * markUsed records the time and hand delivers the items on the player's thread. Creating and
 * deleting change the in-memory maps first and then queue the matching database write.
 */
package dev.torrivan.w.essentials;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.LiteralCommandNode;

import dev.torrivan.w.api.JournalEvent;
import dev.torrivan.w.api.WScheduler;
import dev.torrivan.w.api.WStorage;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.minimessage.translation.Argument;
import net.kyori.adventure.translation.GlobalTranslator;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Kits — saved loadouts a player claims into their own inventory, each with an optional per-kit
 * permission and its own cooldown. {@code /kit} lists the kits and opens a dialog of buttons to
 * claim them; staff with {@code w.essentials.kit.give} can hand a kit to another player without a
 * cooldown. A configured starter kit is handed once on a player's first join.
 */
final class Kits implements Listener {

    /**
     * Base permission for claiming. /kit also opens to holders of GIVE alone, but canUse still
     * demands this node before a claim succeeds.
     */
    static final String USE = "w.essentials.kit";
    static final String GIVE = "w.essentials.kit.give";
    static final String ADMIN = "w.essentials.kit.admin";
    /**
     * Joined with a kit's lower-case name, for example "w.essentials.kits." plus "vip", and tested
     * only for kits marked restricted.
     */
    static final String PER_KIT = "w.essentials.kits.";

    /** {@code cooldownSeconds} value marking a kit that can be claimed once and never again. */
    static final long ONCE = -1L;

    /**
     * Read again on every command and join, so whatever the supplier currently returns is what
     * applies.
     */
    private final Supplier<EssentialsConfig> config;
    /**
     * May be null, and every write checks for that. The two maps are then the only state, and
     * nothing survives a restart.
     */
    private final WStorage storage;
    private final EssentialsStore store;
    private final WScheduler scheduler;
    /**
     * Epoch milliseconds, used both for the stored claim times and for the cooldown arithmetic, so
     * the two stay comparable.
     */
    private final LongSupplier clock;
    private final Feedback say;
    /**
     * Keyed by lower-case kit name, because create lower-cases the key and find and delete
     * lower-case the lookup.
     */
    private final Map<String, Kit> kits = new ConcurrentHashMap<>();
    /** player → (kit → last claim, epoch ms). */
    private final Map<UUID, Map<String, Long>> uses = new ConcurrentHashMap<>();
    /**
     * Completes after migration and, with storage, after load(). If loading fails it completes
     * exceptionally, and onJoin's thenRun then never runs.
     */
    private final CompletableFuture<Void> ready;

    Kits(Supplier<EssentialsConfig> config, EssentialsStore store, WScheduler scheduler, LongSupplier clockMillis,
            Feedback say) {
        this.config = config;
        this.storage = store.storage();
        this.store = store;
        this.scheduler = scheduler;
        this.clock = clockMillis;
        this.say = say;
        // Without storage there is nothing to read, so readiness only follows migration. With
        // storage, load waits for migration so its SELECTs find the tables.
        this.ready = storage == null ? store.migrated() : store.migrated().thenCompose(v -> load());
    }

    CompletableFuture<Void> ready() {
        return ready;
    }

    /**
     * Fills both maps from one storage.read callback. Rows are put as they are, so a stored row
     * replaces any entry already in memory under that key.
     */
    private CompletableFuture<Void> load() {
        return storage.read(c -> {
            try (PreparedStatement ps = c.prepareStatement("SELECT name, items, cooldown_seconds, restricted FROM w_essentials_kits");
                    ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Column 1 becomes both the map key and the record's name. Any non-zero
                    // integer in restricted counts as restricted.
                    kits.put(rs.getString(1), new Kit(rs.getString(1), rs.getBytes(2), rs.getLong(3), rs.getInt(4) != 0));
                }
            }
            try (PreparedStatement ps = c.prepareStatement("SELECT player_uuid, kit, used_at FROM w_essentials_kit_uses");
                    ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Each player's inner map is made on their first row. UUID.fromString throws
                    // on malformed text, which fails the whole load future.
                    uses.computeIfAbsent(UUID.fromString(rs.getString(1)), k -> new ConcurrentHashMap<>())
                            .put(rs.getString(2), rs.getLong(3));
                }
            }
            // The read must return a value, and nothing uses it, so null is enough.
            return null;
        });
    }

    /** Stored kit names, sorted. */
    List<String> names() {
        // A new sorted list is built on every call, so callers can iterate it while kits change.
        return kits.keySet().stream().sorted().toList();
    }

    boolean canUse(CommandSender who, Kit kit) {
        // Both checks must pass. A restricted kit "vip" needs w.essentials.kit and
        // w.essentials.kits.vip, while a public kit needs only the first.
        return who.hasPermission(USE) && (!kit.restricted() || who.hasPermission(PER_KIT + kit.name()));
    }

    /** Seconds left on the cooldown (rounded up); {@code -1} for a kit claimed only once; {@code 0} when ready. */
    long wait(UUID player, Kit kit) {
        // An immutable empty map stands in for a player with no claims, so a read never creates an
        // entry.
        Long used = uses.getOrDefault(player, Map.of()).get(kit.name());
        long cooldown = kit.cooldownSeconds();
        // A kit never claimed, or one with zero cooldown, is ready whatever the clock says.
        if (used == null || cooldown == 0) return 0;
        if (cooldown == ONCE) return ONCE;
        // Elapsed milliseconds are cut to whole seconds before subtracting, which rounds the
        // remainder up. With a cooldown of 3600 claimed 1500 ms ago, 1500/1000 = 1, so 3599 is
        // left.
        long left = cooldown - (clock.getAsLong() - used) / 1000;
        // The clamp turns an expired cooldown into 0 and never a negative, which keeps -1 free to
        // mean ONCE.
        return Math.max(0, left);
    }

    /** {@code /kit} for everyone, {@code /createkit} and {@code /delkit} for staff. */
    List<LiteralCommandNode<CommandSourceStack>> nodes() {
        // Kits the sender may claim, or every kit for those who may give them.
        SuggestionProvider<CommandSourceStack> usable = (ctx, builder) -> {
            CommandSender sender = ctx.getSource().getSender();
            // Kit names are stored in lower case and the typed text is lower-cased too, so
            // matching ignores case. An empty remainder suggests every allowed kit.
            String rem = builder.getRemainingLowerCase();
            for (Kit kit : kits.values()) {
                // GIVE holders see every kit, since they may hand any of them to someone else.
                if ((canUse(sender, kit) || sender.hasPermission(GIVE)) && kit.name().startsWith(rem)) {
                    builder.suggest(kit.name());
                }
            }
            return builder.buildFuture();
        };
        // Every stored kit, for the staff commands.
        SuggestionProvider<CommandSourceStack> all = (ctx, builder) -> {
            String rem = builder.getRemainingLowerCase();
            for (String name : kits.keySet()) {
                if (name.startsWith(rem)) {
                    builder.suggest(name);
                }
            }
            return builder.buildFuture();
        };

        // Three levels: bare /kit lists, /kit <name> claims for the sender, and /kit <name>
        // <player> gives; only GIVE holders see the third. Every executes returns 1 whatever the
        // outcome, and failures are reported through say.
        LiteralCommandNode<CommandSourceStack> kit = Commands.literal("kit")
                .requires(src -> src.getSender().hasPermission(USE) || src.getSender().hasPermission(GIVE))
                .executes(ctx -> list(ctx.getSource().getSender()))
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests(usable)
                        .executes(ctx -> claim(ctx.getSource().getSender(), StringArgumentType.getString(ctx, "name")))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .requires(src -> src.getSender().hasPermission(GIVE))
                                .suggests(Messaging.visiblePlayers(true))
                                .executes(ctx -> give(ctx.getSource().getSender(),
                                        StringArgumentType.getString(ctx, "name"),
                                        StringArgumentType.getString(ctx, "player")))))
                .build();
        // Cooldown defaults to "once" and access to "public" when left out.
        LiteralCommandNode<CommandSourceStack> create = Commands.literal("createkit")
                .requires(src -> src.getSender().hasPermission(ADMIN))
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests(all)
                        .executes(ctx -> create(ctx.getSource().getSender(),
                                StringArgumentType.getString(ctx, "name"), "once", "public"))
                        .then(Commands.argument("cooldown", StringArgumentType.word())
                                .suggests((ctx, b) -> {
                                    // These are only suggestions. create accepts "once" in any
                                    // case and any other text that Durations.parseSeconds accepts.
                                    for (String s : List.of("once", "0", "1h", "1d", "7d")) b.suggest(s);
                                    return b.buildFuture();
                                })
                                .executes(ctx -> create(ctx.getSource().getSender(),
                                        StringArgumentType.getString(ctx, "name"),
                                        StringArgumentType.getString(ctx, "cooldown"), "public"))
                                .then(Commands.argument("access", StringArgumentType.word())
                                        .suggests((ctx, b) -> b.suggest("public").suggest("restricted").buildFuture())
                                        .executes(ctx -> create(ctx.getSource().getSender(),
                                                StringArgumentType.getString(ctx, "name"),
                                                StringArgumentType.getString(ctx, "cooldown"),
                                                StringArgumentType.getString(ctx, "access"))))))
                .build();
        // Unlike createkit, delkit has no players-only check, so the console can delete kits.
        LiteralCommandNode<CommandSourceStack> del = Commands.literal("delkit")
                .requires(src -> src.getSender().hasPermission(ADMIN))
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests(all)
                        .executes(ctx -> delete(ctx.getSource().getSender(), StringArgumentType.getString(ctx, "name"))))
                .build();
        return List.of(kit, create, del);
    }

    private boolean off(CommandSender sender) {
        // Returns true once it has told the sender that kits are disabled, so callers just return.
        // create and delete never call it and work while kits are off.
        if (config.get().kits().enabled()) return false;
        say.no(sender, Component.translatable("w-essentials.disabled"));
        return true;
    }

    private Kit find(CommandSender sender, String name) {
        // The lookup ignores case because the keys are lower-case. The error message echoes the
        // name as typed.
        Kit kit = kits.get(name.toLowerCase(Locale.ROOT));
        if (kit == null) {
            say.no(sender, Component.translatable("w-essentials.kit.missing",
                    Argument.string("name", name)));
        }
        // Null means the message was already sent, and the caller must stop.
        return kit;
    }

    /** What claiming a kit right now would do — the status line beside it in the dialog. */
    private Component status(Player p, Kit kit) {
        // Follows wait()'s encoding: -1 is claimed for good, a positive value is a wait in
        // seconds, and 0 is ready.
        long wait = wait(p.getUniqueId(), kit);
        if (wait == ONCE) {
            return Component.translatable("w-essentials.kit.status.claimed");
        }
        if (wait > 0) {
            return Component.translatable("w-essentials.kit.status.wait", Argument.string("time", Durations.format(wait)));
        }
        return Component.translatable("w-essentials.kit.status.ready");
    }

    private int list(CommandSender sender) {
        if (off(sender)) {
            return 1;
        }
        // Only what this sender may claim, or every kit for those who may give them.
        List<Kit> visible = kits.values().stream()
                .filter(k -> canUse(sender, k) || sender.hasPermission(GIVE))
                .sorted((a, b) -> a.name().compareTo(b.name()))
                .toList();
        // The "none" message covers both an empty kit table and a sender who may see no kit.
        if (visible.isEmpty()) {
            sender.sendMessage(Component.translatable("w-essentials.kit.none"));
            return 1;
        }
        // The chat list always goes out first, so the console and clients without dialogs still
        // get clickable /kit entries.
        sender.sendMessage(Component.translatable("w-essentials.kit.list",
                Argument.component("list", Feedback.clickList(
                        visible.stream().map(Kit::name).toList(), "/kit ", "w-essentials.kit.list"))));
        // Only a player can be shown a dialog, so other senders stop after the chat list.
        if (sender instanceof Player p) {
            // Where a dialog cannot be shown, the chat list above is enough.
            try {
                // The dialog is rebuilt on every call, so each status line shows the current
                // cooldowns.
                p.showDialog(dialog(p, visible));
            } catch (UnsupportedOperationException ignored) {
            }
        }
        return 1;
    }

    /** The kit list as a dialog: one button per kit that runs {@code /kit <name>}. */
    private Dialog dialog(Player p, List<Kit> visible) {
        // One button per visible kit, in the name order that list() already sorted.
        List<ActionButton> buttons = new ArrayList<>();
        for (Kit kit : visible) {
            // Label and tooltip go through text(), which also resolves the nested status
            // translatable before the dialog leaves the server.
            buttons.add(ActionButton.builder(text(p,
                            Component.translatable("w-essentials.kit.menu.entry",
                                    Argument.string("name", kit.name()),
                                    Argument.component("status", status(p, kit)))))
                    .tooltip(text(p,
                            Component.translatable("w-essentials.kit.menu.claim", Argument.string("name", kit.name()))))
                    .width(200)
                    .action(DialogAction.staticAction(ClickEvent.runCommand("/kit " + kit.name())))
                    .build());
        }
        // A single-column multiAction stacks the kit buttons vertically. The exit button has a
        // label but no action of its own, and it borrows the home menu's close key.
        return Dialog.create(d -> d.empty()
                .base(DialogBase.builder(text(p, Component.translatable("w-essentials.kit.menu.title")))
                        .body(List.of(DialogBody.plainMessage(text(p,
                                Component.translatable("w-essentials.kit.menu.body")))))
                        .build())
                .type(DialogType.multiAction(buttons)
                        .columns(1)
                        .exitAction(ActionButton.builder(text(p,
                                Component.translatable("w-essentials.home.menu.close"))).build())
                        .build()));
    }

    /** Render for the player's locale: the dialog is held by the client, so nothing must reach it unresolved. */
    private static Component text(Player p, Component c) {
        // GlobalTranslator renders translatable keys and their arguments with the translations
        // registered for that locale.
        return GlobalTranslator.render(c, p.locale());
    }

    private int claim(CommandSender sender, String name) {
        if (off(sender)) {
            return 1;
        }
        // The kit goes into the sender's own inventory, so the console is refused.
        if (!(sender instanceof Player p)) {
            say.no(sender, Component.translatable("w-essentials.players-only"));
            return 1;
        }
        Kit kit = find(p, name);
        if (kit == null) return 1;
        if (!canUse(p, kit)) {
            say.no(p, Component.translatable("w-essentials.kit.no-permission", Argument.string("name", kit.name())));
            return 1;
        }
        // Both -1 and a positive wait block the claim; only the message differs.
        long wait = wait(p.getUniqueId(), kit);
        if (wait != 0) {
            say.no(p, wait == ONCE
                    ? Component.translatable("w-essentials.kit.claimed",
                            Argument.string("name", kit.name()))
                    : Component.translatable("w-essentials.kit.cooldown",
                            Argument.string("name", kit.name()),
                            Argument.string("time", Durations.format(wait))));
            return 1;
        }
        // The time is recorded before the items are handed, and hand is only scheduled, so a
        // second /kit that arrives at once already sees the cooldown.
        markUsed(p.getUniqueId(), kit);
        hand(p, kit);
        say.ok(p, Component.translatable("w-essentials.kit.received", Argument.string("name", kit.name())));
        return 1;
    }

    /**
     * Neither canUse nor the cooldown is checked, and markUsed is never called, so giving needs no
     * kit permission and does not start the target's cooldown.
     */
    private int give(CommandSender sender, String name, String playerName) {
        if (off(sender)) {
            return 1;
        }
        Kit kit = find(sender, name);
        if (kit == null) return 1;
        // The name is resolved as the sender sees players, and null is reported as offline.
        Player target = Messaging.visible(sender, playerName);
        if (target == null) {
            say.no(sender, Component.translatable("w-essentials.player-offline",
                    Argument.string("player", playerName)));
            return 1;
        }
        hand(target, kit);
        say.ok(sender, Component.translatable("w-essentials.kit.given",
                Argument.string("name", kit.name()), Argument.string("player", target.getName())));
        // When giving to oneself, only the "given" line is sent, not a second "received".
        if (!target.equals(sender)) {
            say.ok(target, Component.translatable("w-essentials.kit.received", Argument.string("name", kit.name())));
        }
        // Gives are journaled with both sender and target, while player claims are never
        // journaled.
        store.record("essentials.kit.give", JournalEvent.Actor.sender(sender), JournalEvent.Actor.player(target),
                "/kit " + kit.name() + " " + target.getName(), EssentialsStore.json("kit", kit.name()));
        return 1;
    }

    /**
     * Not gated by off(), so staff can build kits while the feature is disabled.
     */
    private int create(CommandSender sender, String name, String cooldownText, String access) {
        if (!(sender instanceof Player p)) {
            say.no(sender, Component.translatable("w-essentials.players-only"));
            return 1;
        }
        // validName checks the name as typed, and the key is lower-cased only afterwards.
        if (!EssentialsStore.validName(name)) {
            say.no(p, Component.translatable("w-essentials.bad-name"));
            return 1;
        }
        long cooldown;
        // "once" maps to the ONCE sentinel. Other text must parse, and an empty result aborts
        // before anything changes.
        if (cooldownText.equalsIgnoreCase("once")) {
            cooldown = ONCE;
        } else {
            java.util.OptionalLong parsed = Durations.parseSeconds(cooldownText);
            if (parsed.isEmpty()) {
                say.no(p, Component.translatable("w-essentials.kit.bad-cooldown", Argument.string("input", cooldownText)));
                return 1;
            }
            cooldown = parsed.getAsLong();
        }
        boolean restricted;
        // Access must be "restricted" or "public", ignoring case. Anything else aborts before the
        // inventory is read.
        if (access.equalsIgnoreCase("restricted")) {
            restricted = true;
        } else if (access.equalsIgnoreCase("public")) {
            restricted = false;
        } else {
            say.no(p, Component.translatable("w-essentials.kit.bad-access", Argument.string("input", access)));
            return 1;
        }
        // Every non-empty slot of the creator's inventory, armour included, goes into the kit.
        List<ItemStack> items = Arrays.stream(p.getInventory().getContents())
                .filter(s -> s != null && !s.isEmpty())
                .toList();
        // An inventory with nothing in it is refused, so no stored kit is ever empty.
        if (items.isEmpty()) {
            say.no(p, Component.translatable("w-essentials.kit.empty"));
            return 1;
        }
        String key = name.toLowerCase(Locale.ROOT);
        // The items are serialized once here. Each hand deserializes new stacks from these bytes,
        // so later changes to the creator's inventory do not touch the kit.
        Kit kit = new Kit(key, ItemStack.serializeItemsAsBytes(items), cooldown, restricted);
        // put returns the previous kit, which picks the "updated" or "created" message. Claim
        // times in uses are left alone, so an overwritten kit keeps its cooldowns.
        boolean existed = kits.put(key, kit) != null;
        // Memory changes first and the write is not awaited, so the confirmation below can reach
        // the player before the row is stored.
        if (storage != null) {
            // Upsert: creating a kit under an existing name overwrites it.
            storage.write(c -> {
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO w_essentials_kits (name, items, cooldown_seconds, restricted) VALUES (?, ?, ?, ?)\n"
                                + "ON CONFLICT (name) DO UPDATE SET items = excluded.items, cooldown_seconds = excluded.cooldown_seconds,\n"
                                + "  restricted = excluded.restricted\n")) {
                    ps.setString(1, kit.name());
                    ps.setBytes(2, kit.items());
                    ps.setLong(3, kit.cooldownSeconds());
                    // Stored as 1 or 0, to match load(), which reads any non-zero value as
                    // restricted.
                    ps.setInt(4, kit.restricted() ? 1 : 0);
                    ps.executeUpdate();
                }
                return null;
            });
        }
        // ONCE shows as "once", 0 as "none", and any other value, such as 3600, as
        // Durations.format of those seconds.
        String shownCooldown = cooldown == ONCE ? "once" : cooldown == 0 ? "none" : Durations.format(cooldown);
        say.ok(p, Component.translatable(existed ? "w-essentials.kit.updated" : "w-essentials.kit.created",
                Argument.string("name", key), Argument.numeric("count", items.size()),
                Argument.string("cooldown", shownCooldown),
                Argument.string("permission", restricted ? PER_KIT + key : USE)));
        // The journal keeps the cooldown as raw seconds, -1 for once, beside the command as typed.
        store.record("essentials.kit.create", JournalEvent.Actor.sender(p), null,
                "/createkit " + key + " " + cooldownText + " " + access,
                EssentialsStore.json("kit", key, "items", Integer.toString(items.size()),
                        "cooldown", Long.toString(cooldown), "restricted", Boolean.toString(restricted)));
        return 1;
    }

    private int delete(CommandSender sender, String name) {
        String key = name.toLowerCase(Locale.ROOT);
        // remove also serves as the existence check. The name is lower-cased first, so /delkit VIP
        // removes "vip".
        if (kits.remove(key) == null) {
            say.no(sender, Component.translatable("w-essentials.kit.missing", Argument.string("name", name)));
            return 1;
        }
        // Claim history is cleared for every player, so a later kit with the same name starts with
        // no cooldowns.
        uses.values().forEach(m -> m.remove(key));
        if (storage != null) {
            storage.write(c -> {
                // Both deletes run in one write callback, the kit row first and then its uses.
                try (PreparedStatement a = c.prepareStatement("DELETE FROM w_essentials_kits WHERE name = ?");
                        PreparedStatement b = c.prepareStatement("DELETE FROM w_essentials_kit_uses WHERE kit = ?")) {
                    a.setString(1, key);
                    a.executeUpdate();
                    // The kit's recorded uses go with it.
                    b.setString(1, key);
                    b.executeUpdate();
                    return null;
                }
            });
        }
        say.ok(sender, Component.translatable("w-essentials.kit.deleted", Argument.string("name", key)));
        store.record("essentials.kit.delete", JournalEvent.Actor.sender(sender), null, "/delkit " + key,
                EssentialsStore.json("kit", key));
        return 1;
    }

    private void markUsed(UUID player, Kit kit) {
        // One timestamp goes to both memory and the database, so after a restart load() rebuilds
        // the same cooldown.
        long now = clock.getAsLong();
        // Replaces any earlier time, since only the latest claim counts.
        uses.computeIfAbsent(player, k -> new ConcurrentHashMap<>()).put(kit.name(), now);
        if (storage == null) {
            return;
        }
        storage.write(c -> {
            // The upsert on (player_uuid, kit) keeps one row per pair, like the single Long per
            // kit in memory.
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO w_essentials_kit_uses (player_uuid, kit, used_at) VALUES (?, ?, ?)\n"
                            + "ON CONFLICT (player_uuid, kit) DO UPDATE SET used_at = excluded.used_at\n")) {
                ps.setString(1, player.toString());
                ps.setString(2, kit.name());
                ps.setLong(3, now);
                ps.executeUpdate();
            }
            return null;
        });
    }

    /** Hands over what fits on the player's thread and drops the rest at their feet. */
    private void hand(Player player, Kit kit) {
        // Threads.onThreadOf runs the body on the player's thread, and the items are deserialized
        // there each time.
        Threads.onThreadOf(scheduler, player, () -> {
            ItemStack[] items = ItemStack.deserializeItemsFromBytes(kit.items());
            // addItem returns the stacks that did not fit, and each one is dropped at the player's
            // location so nothing is lost.
            for (ItemStack left : player.getInventory().addItem(items).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), left);
            }
        });
    }

    /** A first join gets the configured starter kit, once. */
    @EventHandler
    void onJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        // Only a player with no earlier play gets a starter kit. Later joins return here.
        if (p.hasPlayedBefore()) return;
        // Until kits and uses are loaded, "already claimed" cannot be answered.
        ready.thenRun(() -> Threads.onThreadOf(scheduler, p, () -> giveStarter(p)));
    }

    private void giveStarter(Player p) {
        EssentialsConfig.Kits cfg = config.get().kits();
        // Checked again when the task runs, because the config or the player's online state may
        // change while load is pending. A missing or blank starter name does nothing.
        if (!cfg.enabled() || cfg.starterKit() == null || cfg.starterKit().isBlank() || !p.isOnline()) return;
        Kit kit = kits.get(cfg.starterKit().toLowerCase(Locale.ROOT));
        // A missing kit is skipped silently. Any recorded use, from an earlier starter or a normal
        // claim, blocks it. Permission and cooldown are not checked here.
        if (kit == null || uses.getOrDefault(p.getUniqueId(), Map.of()).containsKey(kit.name())) return;
        // Recorded before handing, as in claim, so a repeated join event finds the use and stops.
        markUsed(p.getUniqueId(), kit);
        hand(p, kit);
        p.sendMessage(Component.translatable("w-essentials.kit.starter", Argument.string("name", kit.name())));
    }

    /**
     * A kit as stored: what to hand and how long to wait. {@code cooldownSeconds} is {@link #ONCE} for a
     * kit claimed only once, {@code 0} for no cooldown, otherwise the cooldown in seconds.
     */
    record Kit(String name, byte[] items, long cooldownSeconds, boolean restricted) {
    }
}
