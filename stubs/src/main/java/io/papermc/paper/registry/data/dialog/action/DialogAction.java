// Stand-in for Paper's io.papermc.paper.registry.data.dialog.action.DialogAction: only the members W calls.
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.event.ClickEvent;

public interface DialogAction {

    /** The options (uses, lifetime) are not enforced by the stand-in. */
    static DialogAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new CustomClickAction(callback);
    }

    static DialogAction staticAction(ClickEvent value) {
        return new StaticAction(value);
    }

    /** Runs the template as the player's command, each $(key) replaced by that input's value. */
    static DialogAction commandTemplate(String template) {
        return new CommandTemplateAction(template);
    }

    record CustomClickAction(DialogActionCallback callback) implements DialogAction {}

    record StaticAction(ClickEvent value) implements DialogAction {}

    record CommandTemplateAction(String template) implements DialogAction {}
}
