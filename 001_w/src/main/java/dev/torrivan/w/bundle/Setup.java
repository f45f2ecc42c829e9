/*
 * Offers operators first-run presets and writes the chosen one into the configs of whichever
 * modules are loaded. The setup command opens a dialog for players or prints a list to the
 * console, and its preset and keep children act at once without confirmation. The dialog runs
 * menu, then confirm, then apply, and every click checks the permission again. Apply and keep both
 * write on an async task, then write a marker file and set the shared done flag, which silences
 * the join hint. Replies go back to the sender's region or to the global thread.
 */
package dev.torrivan.w.bundle;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.torrivan.w.api.JournalEvent;
import dev.torrivan.w.claims.ClaimsConfig;
import dev.torrivan.w.economy.EconomyConfig;
import dev.torrivan.w.essentials.EssentialsConfig;
import dev.torrivan.w.rules.RulesPresets;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.translation.Argument;
import net.kyori.adventure.translation.GlobalTranslator;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/** First-run setup: the {@code setup} presets and the join nudge that points at them. */
final class Setup implements Listener {
    /**
     * Gates the command tree, the join hint and every dialog click, so a player who loses it after
     * a dialog opens cannot act through that dialog.
     */
    static final String PERMISSION = "w.kernel.setup";

    private final WPluginsPlugin plugin;
    /**
     * Only the file's presence matters at startup; its content records the choice, either a preset
     * name or "keep".
     */
    private final Path marker;
    /**
     * Volatile because markDone sets it on an async task while onJoin and the delayed hint read it
     * on other threads.
     */
    private volatile boolean done;

    Setup(WPluginsPlugin plugin) {
        this.plugin = plugin;
        marker = plugin.getDataFolder().toPath().resolve("setup-done.txt");
        // Checked only here, so deleting the file while the server runs has no effect until the
        // next construction.
        done = Files.exists(marker);
    }

    @SuppressWarnings("UnstableApiUsage")
    LiteralArgumentBuilder<CommandSourceStack> command() {
        // A bare setup opens the menu; each preset child and keep act directly, skipping the
        // confirmation the dialog shows.
        var setup = Commands.literal("setup")
                .requires(src -> src.getSender().hasPermission(PERMISSION))
                .executes(ctx -> open(ctx.getSource().getSender()));
        // Each lambda captures its own preset, so every literal applies the preset it is named
        // after.
        for (var preset : PRESETS) {
            setup.then(Commands.literal(preset.name())
                    .executes(ctx -> apply(ctx.getSource().getSender(), preset)));
        }
        return setup.then(Commands.literal("keep").executes(ctx -> keep(ctx.getSource().getSender())));
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Nothing is scheduled once setup is done or for players who could not act on the hint.
        if (done || !player.hasPermission(PERMISSION)) {
            return;
        }
        // A short while after the join, and only while setup is still open.
        plugin.scheduler().runGlobalLater(
                () -> plugin.scheduler().runFor(player, () -> {
                    // Checked again after the delay, since someone may finish setup in the
                    // meantime.
                    if (!done) {
                        // The open tag turns the styled text into a click callback that opens the
                        // menu, and show checks the permission again at click time.
                        player.sendMessage(Component.translatable("w-kernel.setup.hint", Argument.tag("open",
                                Tag.styling(ClickEvent.callback(who -> show(who), ONCE)))));
                    }
                }), 40L);
    }

    private int open(CommandSender sender) {
        if (sender instanceof Player player) {
            // Returns 1 as the command's success count; players get the dialog instead of the
            // list.
            player.showDialog(menu(player));
            return Command.SINGLE_SUCCESS;
        }
        // The console gets the same offer as plain lines.
        sender.sendMessage(Component.translatable("w-kernel.setup.list"));
        // Each line pairs the preset's raw name, which is what the console must type, with its
        // translated about text.
        for (var preset : PRESETS) {
            sender.sendMessage(Component.translatable("w-kernel.setup.list-line", Argument.string("name", preset.name()),
                    Argument.component("about", Component.translatable("w-kernel.setup." + preset.name() + ".about"))));
        }
        return Command.SINGLE_SUCCESS;
    }

    private void show(Object who) {
        // The callback only gets an untyped audience, so non-players are ignored and the
        // permission is checked at click time.
        if (who instanceof Player player && player.hasPermission(PERMISSION)) {
            player.showDialog(menu(player));
        }
    }

    private Dialog menu(Player player) {
        // One button per preset in PRESETS order, then keep; columns(1) stacks them in a single
        // column.
        var buttons = new ArrayList<ActionButton>();
        for (var preset : PRESETS) {
            buttons.add(ActionButton.builder(text(player, "w-kernel.setup." + preset.name()))
                    .width(200)
                    .action(DialogAction.customClick((view, who) -> {
                        if (who instanceof Player p && p.hasPermission(PERMISSION)) {
                            p.showDialog(confirm(p, preset));
                        }
                    }, ONCE))
                    .build());
        }
        buttons.add(ActionButton.builder(text(player, "w-kernel.setup.keep"))
                .tooltip(text(player, "w-kernel.setup.keep.about"))
                .width(200)
                .action(DialogAction.customClick((view, who) -> {
                    if (who instanceof Player p && p.hasPermission(PERMISSION)) {
                        keep(p);
                    }
                }, ONCE))
                .build());
        // The exit button has no action, so later just closes the dialog and leaves setup open.
        return Dialog.create(d -> d.empty()
                .base(DialogBase.builder(text(player, "w-kernel.setup.title"))
                        .body(List.of(DialogBody.plainMessage(text(player, "w-kernel.setup.body"))))
                        .build())
                .type(DialogType.multiAction(buttons)
                        .columns(1)
                        .exitAction(ActionButton.builder(text(player, "w-kernel.setup.later")).build())
                        .build()));
    }

    private Dialog confirm(Player player, Preset preset) {
        // Each change line is rendered in the player's locale on the server, the same way text()
        // renders titles and buttons.
        var body = changes(preset).stream()
                .map(line -> DialogBody.plainMessage(GlobalTranslator.render(line, player.locale())))
                .toList();
        return Dialog.create(d -> d.empty()
                .base(DialogBase.builder(text(player, "w-kernel.setup." + preset.name()))
                        .body(body)
                        .build())
                .type(DialogType.confirmation(
                        ActionButton.builder(text(player, "w-kernel.setup.apply"))
                                .action(DialogAction.customClick((view, who) -> {
                                    if (who instanceof Player p && p.hasPermission(PERMISSION)) {
                                        apply(p, preset);
                                    }
                                }, ONCE))
                                .build(),
                        ActionButton.builder(text(player, "w-kernel.setup.back"))
                                .action(DialogAction.staticAction(ClickEvent.showDialog(menu(player))))
                                .build())));
    }

    /** What the preset would change: the about line, one line per loaded module it touches, and a closing note. */
    List<Component> changes(Preset preset) {
        // Lines for modules that are not loaded are left out, so the list matches what write will
        // touch. With only economy loaded, cozy gives the about line, a money line with amount
        // "100", and the note.
        var lines = new ArrayList<Component>();
        lines.add(Component.translatable("w-kernel.setup." + preset.name() + ".about"));
        if (plugin.rulesModule() != null) {
            lines.add(Component.translatable("w-kernel.setup.change.rules", Argument.string("preset", preset.name())));
        }
        if (plugin.economyModule() != null) {
            lines.add(Component.translatable(
                    "w-kernel.setup.change.money", Argument.string("amount", preset.startingBalance())));
        }
        if (plugin.claimsModule() != null) {
            lines.add(Component.translatable(
                    "w-kernel.setup.change.claims", Argument.numeric("blocks", preset.claimBlocks())));
            var pvp = preset.claimPvp();
            // ownersCanChange takes precedence over enabled: the suffix is owners, or else on or
            // off.
            lines.add(Component.translatable("w-kernel.setup.change.claim-pvp."
                    + (pvp.ownersCanChange() ? "owners" : pvp.enabled() ? "on" : "off")));
        }
        if (plugin.essentialsModule() != null) {
            lines.add(Component.translatable("w-kernel.setup.change.homes", Argument.numeric("homes", preset.homes())));
        }
        lines.add(Component.translatable("w-kernel.setup.change.note"));
        return lines;
    }

    private int apply(CommandSender sender, Preset preset) {
        // Write and journal run off the tick thread; any IOException or RuntimeException,
        // including a missing rules preset, turns into false.
        plugin.scheduler().supplyAsync(() -> {
                    try {
                        write(preset);
                        // Recorded only after write returns, so a write that throws leaves no
                        // journal entry.
                        plugin.journal()
                                .record("w-kernel", new JournalEvent(
                                        "kernel.setup",
                                        JournalEvent.Actor.sender(sender),
                                        null,
                                        "/wplugins setup " + preset.name(),
                                        null,
                                        "{\"preset\":\"" + preset.name() + "\"}"));
                        return true;
                    } catch (IOException | RuntimeException e) {
                        plugin.getLogger().log(Level.WARNING, "Could not write the " + preset.name() + " setup", e);
                        return false;
                    }
                })
                .thenAccept(ok -> reply(sender, () -> {
                    if (!ok) {
                        say(sender, "error", Component.translatable("w-kernel.setup.failed"));
                        return;
                    }
                    say(sender,
                            "success",
                            Component.translatable(
                                    "w-kernel.setup.applied",
                                    Argument.component(
                                            "name",
                                            Component.translatable("w-kernel.setup." + preset.name()))));
                    // The starter kit is named only when essentials is loaded, kits are enabled
                    // and the kit name is not blank.
                    if (plugin.essentialsModule() != null) {
                        EssentialsConfig.Kits kits = plugin.essentialsModule()
                                .config()
                                .get()
                                .kits();
                        if (kits.enabled() && !kits.starterKit().isBlank()) {
                            sender.sendMessage(Component.translatable(
                                    "w-kernel.setup.next-kit", Argument.string("kit", kits.starterKit())));
                        }
                    }
                }));
        // Returns at once; the result arrives later as a message.
        return Command.SINGLE_SUCCESS;
    }

    /** Write one preset into every loaded module's config. Off the tick thread. */
    void write(Preset preset) throws IOException {
        // The rules preset is looked up by the same name; orElseThrow throws if none exists, which
        // apply reports as a failure.
        if (plugin.rulesModule() != null) {
            // Modules are saved one after another, so a failure stops the later ones and skips
            // markDone while earlier saves remain.
            plugin.rulesModule()
                    .config()
                    .saveAndReload(RulesPresets.get(preset.name()).orElseThrow());
        }
        // The starting balance only; the currency stays.
        if (plugin.economyModule() != null) {
            var economy = plugin.economyModule().config();
            economy.saveAndReload(new EconomyConfig(preset.startingBalance(), economy.get().currency()));
        }
        // The starting claim blocks and the PvP flag; everything else stays.
        if (plugin.claimsModule() != null) {
            var claims = plugin.claimsModule().config();
            var c = claims.get();
            var f = c.flags();
            // The whole record is rebuilt from the current one, so any new ClaimsConfig field must
            // be passed through here as well.
            claims.saveAndReload(new ClaimsConfig(
                    c.tool(),
                    preset.claimBlocks(),
                    c.blocksPerHour(),
                    c.maxPlaytimeBlocks(),
                    c.pricePerBlock(),
                    c.minWidth(),
                    c.minArea(),
                    c.disabledWorlds(),
                    c.inactiveDays(),
                    new ClaimsConfig.Flags(preset.claimPvp(), f.mobs(), f.explosions(), f.fire()),
                    c.entryTitles()));
        }
        // The cap on homes, nothing else.
        if (plugin.essentialsModule() != null) {
            var essentials = plugin.essentialsModule().config();
            var e = essentials.get();
            var h = e.homes();
            // Only the homes limit changes; the enabled flag, warmup and cooldown are copied from
            // the current homes section.
            essentials.saveAndReload(new EssentialsConfig(
                    new EssentialsConfig.Homes(h.enabled(), preset.homes(), h.warmupSeconds(), h.cooldownSeconds()),
                    e.warps(),
                    e.spawn(),
                    e.tpa(),
                    e.rtp(),
                    e.back(),
                    e.chat(),
                    e.messaging(),
                    e.nick(),
                    e.kits(),
                    e.afk(),
                    e.staff()));
        }
        // Written last, so setup counts as done only after every loaded module has saved.
        markDone(preset.name());
    }

    private int keep(CommandSender sender) {
        // The marker write is file I/O, so it runs off the tick thread like apply.
        plugin.scheduler().supplyAsync(() -> {
                    try {
                        markDone("keep");
                        return true;
                    } catch (IOException e) {
                        plugin.getLogger().log(Level.WARNING, "Could not write " + marker, e);
                        return false;
                    }
                })
                .thenAccept(ok -> reply(
                        sender,
                        () -> say(
                                sender,
                                ok ? "success" : "error",
                                Component.translatable(ok ? "w-kernel.setup.kept" : "w-kernel.setup.failed"))));
        return Command.SINGLE_SUCCESS;
    }

    private void markDone(String choice) throws IOException {
        // Deleting the marker file brings the nudge back on the next start.
        Files.createDirectories(marker.getParent());
        // Overwrites any earlier choice with the new one on a single line.
        Files.writeString(marker, choice + System.lineSeparator());
        // Set only after the write succeeds, so a failed write keeps the hint active.
        done = true;
    }

    /** Report from the sender's own region; the console lives on the global thread. */
    private void reply(CommandSender sender, Runnable reply) {
        // A player is answered on their own region through runFor; any other sender is answered on
        // the global thread.
        if (sender instanceof Player player) {
            plugin.scheduler().runFor(player, reply);
        } else {
            plugin.scheduler().runGlobal(reply);
        }
    }

    private void say(CommandSender to, String cue, Component message) {
        to.sendMessage(message);
        // The cue selects a sound; this file passes only "success" or "error".
        plugin.sounds().play(to, cue);
    }

    private static Component text(Player player, String key, ComponentLike... args) {
        // Rendered on the server in the player's locale because dialog text is built per player.
        return GlobalTranslator.render(Component.translatable(key, args), player.locale());
    }

    /**
     * One starting point: a rules preset by the same name plus the starting values. Every setting it
     * leaves alone stays at what the admin already chose.
     */
    record Preset(String name, String startingBalance, int claimBlocks, ClaimsConfig.Rule claimPvp, int homes) {}

    /** The presets, in menu order. */
    static final List<Preset> PRESETS = List.of(
            new Preset("cozy", "100", 1000, new ClaimsConfig.Rule(false, false), 5),
            new Preset("economy-smp", "500", 250, new ClaimsConfig.Rule(true, true), 3),
            new Preset("lifesteal", "0", 150, new ClaimsConfig.Rule(true, false), 2));

    /** Click handlers expire after ten minutes. */
    private static final ClickCallback.Options ONCE = ClickCallback.Options.builder()
            .lifetime(java.time.Duration.ofMinutes(10))
            .build();
}
