/*
 * Builds the claim menu that players open as a Paper dialog. dialog looks up the region at the
 * player's location and asks buttons which actions apply from the player's trust and ownership
 * there. Each action then becomes a dialog action: plain commands run at once, while trust,
 * untrust, name, abandon and flags first open a form, confirmation or flag dialog that fills in
 * and runs the command. All text is translated into the player's locale before it is sent. Java
 * clients get a flag dialog whose clicks go through toggle, which runs the command on the player's
 * scheduler and redraws the menu from fresh claim data; Bedrock clients run the flag commands
 * directly.
 */
package dev.torrivan.w.claims;

import dev.torrivan.w.api.RegionService;
import dev.torrivan.w.api.WScheduler;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.minimessage.translation.Argument;
import net.kyori.adventure.translation.GlobalTranslator;

import org.bukkit.entity.Player;

/** Which action buttons to show for a claim, and the dialogs they open. */
final class ClaimMenu {
    /** Which dialog, if any, a button opens before it runs its command. */
    enum Form {
        NONE,
        TRUST,
        UNTRUST,
        ABANDON,
        NAME,
        FLAGS
    }

    /**
     * key is a translation key used as the label; command is a slash command whose $(...)
     * placeholders are filled from form inputs of the same key when form is TRUST, UNTRUST or
     * NAME.
     */
    record Button(String key, String command, Form form) {}

    /** Flag menu clicks: usable any number of times within the default lifetime. */
    private static final ClickCallback.Options FLAG_CLICK =
            ClickCallback.Options.builder().uses(ClickCallback.UNLIMITED_USES).lifetime(ClickCallback.DEFAULT_LIFETIME).build();

    private final Claims claims;
    private final ClaimTool tool;
    private final WScheduler scheduler;

    ClaimMenu(Claims claims, ClaimTool tool, WScheduler scheduler) {
        this.claims = claims;
        this.tool = tool;
        this.scheduler = scheduler;
    }

    /** Bedrock players are told apart by an all-zero high word of their UUID. */
    static boolean bedrock(Player player) {
        return player.getUniqueId().getMostSignificantBits() == 0;
    }

    /**
     * here is null when the player stands in no claim; then only the list button is offered. Trust
     * buttons need MANAGE trust, while naming, restricting, flags, subdividing and abandoning need
     * ownership or staff rights. Example: a MANAGE-trusted non-owner in a top-level claim gets
     * trust, untrust, trusted and list.
     */
    List<Button> buttons(Player player, RegionService.Region here) {
        List<Button> buttons = new ArrayList<>();
        if (here != null) {
            UUID id = player.getUniqueId();
            if (claims.allows(id, here, RegionService.Trust.MANAGE)) {
                buttons.add(new Button("w-claims.menu.trust", "/trust $(player) $(level)", Form.TRUST));
                buttons.add(new Button("w-claims.menu.untrust", "/untrust $(player)", Form.UNTRUST));
                buttons.add(new Button("w-claims.menu.trusted", "/claim trusted", Form.NONE));
            }
            if (here.owner().equals(id) || claims.staff(id, here)) {
                buttons.add(new Button("w-claims.menu.name", "/claim name $(name)", Form.NAME));
                if (here.subclaim()) {
                    buttons.add(new Button(
                            here.restricted() ? "w-claims.menu.unrestrict" : "w-claims.menu.restrict",
                            "/claim restrict",
                            Form.NONE));
                    buttons.add(new Button("w-claims.menu.remove-subclaim", "/claim abandon", Form.ABANDON));
                } else {
                    // Added only if this player may change at least one flag, so the flag dialog
                    // opened from here is never empty.
                    if (!flagButtons(player, here).isEmpty()) {
                        buttons.add(new Button("w-claims.menu.flags", "/claim flag", Form.FLAGS));
                    }
                    // The label follows the tool's current subdivide mode, so the same command
                    // reads as turning it on or off.
                    buttons.add(new Button(
                            tool.subdividing(id) ? "w-claims.menu.subdivide-off" : "w-claims.menu.subdivide",
                            "/claim subdivide",
                            Form.NONE));
                    buttons.add(new Button("w-claims.menu.abandon", "/claim abandon", Form.ABANDON));
                }
            }
        }
        buttons.add(new Button("w-claims.menu.list", "/claim list", Form.NONE));
        return buttons;
    }

    /** One toggle per flag the player may change, switching it to the other state. */
    List<Button> flagButtons(Player player, RegionService.Region claim) {
        // The command sets the opposite of the current value: a flag that is on yields a command
        // ending in " off", which flags later reads back to show the current state.
        return Arrays.stream(Claims.Flag.values())
                .filter(f -> claims.canChange(player, f))
                .map(f -> new Button(
                        "w-claims.flag." + f.key(),
                        "/claim flag " + f.key() + (claims.flag(claim, f) ? " off" : " on"),
                        Form.NONE))
                .toList();
    }

    Dialog dialog(Player player) {
        RegionService.Region here = claims.regionAt(player.getLocation()).orElse(null);
        // With no claim here, the tool's wilderness text stands in for a claim description.
        Component about = here == null ? tool.wild(player) : tool.description(player, here);
        // here may be null, but button dereferences it only for ABANDON, NAME and FLAGS, which
        // buttons adds only when here is non-null.
        List<ActionButton> actions = buttons(player, here).stream()
                .map(b -> button(player, b, here))
                .toList();
        return Dialog.create(d -> d.empty()
                .base(DialogBase.builder(text(player, "w-claims.menu.title"))
                        .body(List.of(DialogBody.plainMessage(render(player, about))))
                        .build())
                .type(DialogType.multiAction(actions)
                        .columns(1)
                        .exitAction(ActionButton.builder(text(player, "w-claims.menu.close"))
                                .build())
                        .build()));
    }

    private ActionButton button(Player player, Button b, RegionService.Region here) {
        Component label = text(player, b.key());
        DialogAction action = switch (b.form()) {
            case NONE -> DialogAction.staticAction(ClickEvent.runCommand(b.command()));
            case TRUST -> open(form(
                    player,
                    label,
                    b.command(),
                    List.of(
                            name(player),
                            DialogInput.singleOption(
                                            "level",
                                            text(player, "w-claims.menu.level"),
                                            Arrays.stream(RegionService.Trust.values())
                                                    .map(t -> SingleOptionDialogInput.OptionEntry.create(
                                                            Claims.name(t),
                                                            text(player, "w-claims.level." + Claims.name(t)),
                                                            t == RegionService.Trust.BUILD))
                                                    .toList())
                                    .build())));
            case UNTRUST -> open(form(player, label, b.command(), List.of(name(player))));
            // Text and confirm button depend on whether here is a subclaim and show its width and
            // length; cancel has no action and only closes.
            case ABANDON -> open(Dialog.create(d -> d.empty()
                    .base(DialogBase.builder(label)
                            .body(List.of(DialogBody.plainMessage(render(
                                    player,
                                    Component.translatable(
                                            here.subclaim()
                                                    ? "w-claims.menu.remove-subclaim-confirm"
                                                    : "w-claims.menu.abandon-confirm",
                                            Argument.numeric("width", here.width()),
                                            Argument.numeric("length", here.length()))))))
                            .build())
                    .type(DialogType.confirmation(
                            ActionButton.builder(text(
                                            player,
                                            here.subclaim()
                                                    ? "w-claims.menu.remove-subclaim-yes"
                                                    : "w-claims.menu.abandon-yes"))
                                    .action(DialogAction.staticAction(ClickEvent.runCommand(b.command())))
                                    .build(),
                            ActionButton.builder(text(player, "w-claims.menu.cancel"))
                                    .build()))));
            case NAME -> {
                // The name input starts with the current name, or empty when none is set, and
                // takes at most 32 characters.
                String current = claims.claimName(here.id());
                yield open(form(
                        player,
                        label,
                        b.command(),
                        List.of(DialogInput.text("name", text(player, "w-claims.menu.name-input"))
                                .initial(current == null ? "" : current)
                                .maxLength(32)
                                .build())));
            }
            // The flag dialog is built now, from the claim's state when the menu is opened.
            case FLAGS -> open(flags(player, here));
        };
        return ActionButton.builder(label).width(200).action(action).build();
    }

    /** The claim's protection flags, one toggle button each, bound to the given claim. */
    Dialog flags(Player player, RegionService.Region claim) {
        // Java clients get custom clicks that keep the dialog open and redraw it after each
        // change; Bedrock clients run the command directly.
        boolean javaEdition = !bedrock(player);
        List<ActionButton> buttons = flagButtons(player, claim).stream()
                .map(f -> ActionButton.builder(render(
                                player,
                                Component.translatable(
                                        "w-claims.menu.flag",
                                        Argument.component("flag", Component.translatable(f.key())),
                                        Argument.component(
                                                "state",
                                                ClaimCommands.state(f.command().endsWith(" off"))))))
                        .width(200)
                        .action(javaEdition
                                ? DialogAction.customClick(
                                        (response, audience) -> toggle(audience, f.command(), claim.id()), FLAG_CLICK)
                                : DialogAction.staticAction(ClickEvent.runCommand(f.command())))
                        .build())
                .toList();
        ActionButton.Builder close = ActionButton.builder(text(player, "w-claims.menu.close"));
        DialogBase.Builder base = DialogBase.builder(text(player, "w-claims.menu.flags"))
                .body(List.of(DialogBody.plainMessage(text(player, "w-claims.menu.flags-about"))));
        if (javaEdition) {
            // Keeps the dialog open and the game unpaused after a click so toggle can redraw it in
            // place; the close button therefore gets its own click that closes the dialog.
            base.canCloseWithEscape(true).pause(false).afterAction(DialogBase.DialogAfterAction.NONE);
            close.action(DialogAction.customClick((response, audience) -> audience.closeDialog(), FLAG_CLICK));
        }
        return Dialog.create(d -> d.empty()
                .base(base.build())
                .type(DialogType.multiAction(buttons).columns(1).exitAction(close.build()).build()));
    }

    /**
     * Runs a flag command for the player, then reopens the flag menu from the claim read back
     * after the change, or closes it if the player is no longer in that claim or may change
     * no flags there.
     */
    private void toggle(Audience audience, String command, long claim) {
        if (audience instanceof Player player) {
            // The command and the re-read run in the task scheduled for the player; substring(1)
            // drops the leading slash, since performCommand takes the command without it.
            scheduler.runFor(player, () -> {
                player.performCommand(command.substring(1));
                RegionService.Region here =
                        claims.regionAt(player.getLocation()).orElse(null);
                // Reopens only if the player is still in the same claim and some flag is still
                // changeable; otherwise the menu would be stale or empty, so it is closed.
                if (here != null && here.id() == claim && !flagButtons(player, here).isEmpty()) {
                    player.showDialog(flags(player, here));
                } else {
                    player.closeDialog();
                }
            });
        }
    }

    /**
     * The form's only button carries the same title and fills the template's $(...) placeholders
     * from the inputs by key.
     */
    private static Dialog form(Player player, Component title, String template, List<DialogInput> inputs) {
        return Dialog.create(d -> d.empty()
                .base(DialogBase.builder(title).inputs(inputs).build())
                .type(DialogType.notice(ActionButton.builder(title)
                        .action(DialogAction.commandTemplate(template))
                        .build())));
    }

    /**
     * The input key "player" matches the $(player) placeholder in the trust and untrust commands.
     */
    private static DialogInput name(Player player) {
        return DialogInput.text("player", text(player, "w-claims.menu.player"))
                .maxLength(32)
                .build();
    }

    private static DialogAction open(Dialog dialog) {
        return DialogAction.staticAction(ClickEvent.showDialog(dialog));
    }

    private static Component text(Player player, String key) {
        return render(player, Component.translatable(key));
    }

    private static Component render(Player player, Component message) {
        // Translation happens on the server in the player's locale, so the client receives
        // finished text.
        return GlobalTranslator.render(message, player.locale());
    }
}
