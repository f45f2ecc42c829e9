/*
 * Builds per-player dialog menus from the names the store holds. Each home or warp name becomes a
 * button that runs the matching teleport command as the clicking player, and the homes menu also
 * gets a button that opens a nested one-field form. The menus are rebuilt on every call, so they
 * show the store as it is at that moment. Text is rendered with the player's locale while the
 * dialog is built.
 */
package dev.torrivan.w.essentials;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.minimessage.translation.Argument;
import net.kyori.adventure.translation.GlobalTranslator;

import org.bukkit.entity.Player;

/**
 * Dialog menus for homes and warps. Homes offers a create form that submits the entered name
 * via a {@code commandTemplate} command reference ({@code /sethome $(name)}) to the existing
 * {@code /sethome} logic; warps are plain lists. All strings resolve against the player's
 * own locale.
 */
final class EssentialsMenu {
    /**
     * Only read here. The menus never change it themselves; every change goes through the commands
     * the buttons run.
     */
    private final EssentialsStore store;

    EssentialsMenu(EssentialsStore store) {
        this.store = store;
    }

    Dialog homesDialog(Player player) {
        List<ActionButton> actions = new ArrayList<>();
        // Buttons follow the iteration order of homeNames. With no homes, the menu still holds the
        // create button.
        for (String home : store.homeNames(player.getUniqueId())) {
            actions.add(ActionButton.builder(text(player, "w-essentials.home.menu.entry", Argument.string("name", home)))
                    .tooltip(text(player, "w-essentials.home.menu.go", Argument.string("name", home)))
                    .width(200)
                    .action(DialogAction.staticAction(ClickEvent.runCommand("/home " + home)))
                    .build());
        }
        // The form is built per call so its labels share the player's locale. Submitting
        // substitutes the input keyed name into the template, so typing "mine" sends "/sethome
        // mine", with at most 24 characters.
        Dialog setForm = Dialog.create(d -> d.empty()
                .base(DialogBase.builder(text(player, "w-essentials.home.menu.set"))
                        .inputs(List.of(DialogInput.text("name",
                                        text(player, "w-essentials.home.menu.name"))
                                .maxLength(24).build()))
                        .build())
                .type(DialogType.notice(ActionButton.builder(text(player, "w-essentials.home.menu.set"))
                        .action(DialogAction.commandTemplate("/sethome $(name)"))
                        .build())));
        // This is added after the loop, so the create button always comes last.
        actions.add(ActionButton.builder(text(player, "w-essentials.home.menu.set"))
                .width(200)
                .action(DialogAction.staticAction(ClickEvent.showDialog(setForm)))
                .build());
        // One column stacks the buttons vertically. The exit button has no action, so clicking it
        // only closes the dialog.
        return Dialog.create(d -> d.empty()
                .base(DialogBase.builder(text(player, "w-essentials.home.menu.title"))
                        .body(List.of(DialogBody.plainMessage(text(player, "w-essentials.home.menu.body"))))
                        .build())
                .type(DialogType.multiAction(actions).columns(1)
                        .exitAction(ActionButton.builder(text(player, "w-essentials.home.menu.close"))
                                .build())
                        .build()));
    }

    Dialog warpsDialog(Player player) {
        List<ActionButton> actions = new ArrayList<>();
        // warpNames takes no player, so every player sees the same list. With no warps, only the
        // close button remains.
        for (String warp : store.warpNames()) {
            actions.add(ActionButton.builder(text(player, "w-essentials.warp.menu.entry", Argument.string("name", warp)))
                    .tooltip(text(player, "w-essentials.warp.menu.go", Argument.string("name", warp)))
                    .width(200)
                    .action(DialogAction.staticAction(ClickEvent.runCommand("/warp " + warp)))
                    .build());
        }
        return Dialog.create(d -> d.empty()
                .base(DialogBase.builder(text(player, "w-essentials.warp.menu.title"))
                        .body(List.of(DialogBody.plainMessage(text(player, "w-essentials.warp.menu.body"))))
                        .build())
                .type(DialogType.multiAction(actions).columns(1)
                        .exitAction(ActionButton.builder(text(player, "w-essentials.home.menu.close"))
                                .build())
                        .build()));
    }

    /**
     * Args fill named placeholders such as name. Rendering here turns keys into finished
     * components for this one player's locale.
     */
    private static Component text(Player player, String key, ComponentLike... args) {
        return GlobalTranslator.render(Component.translatable(key, args), player.locale());
    }
}
