// Stand-in for Paper's io.papermc.paper.registry.data.dialog.ActionButton: only the members W calls.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;

import net.kyori.adventure.text.Component;

public interface ActionButton {

    Component label();

    /** Null when the button only closes the dialog. */
    DialogAction action();

    static Builder builder(Component label) {
        return new Builder(label);
    }

    final class Builder {
        private final Component label;
        private DialogAction action;

        private Builder(Component label) {
            this.label = label;
        }

        /** Not shown by the stand-in. */
        public Builder tooltip(Component tooltip) {
            return this;
        }

        /** Not shown by the stand-in. */
        public Builder width(int width) {
            return this;
        }

        public Builder action(DialogAction action) {
            this.action = action;
            return this;
        }

        public ActionButton build() {
            return new Of(label, action);
        }
    }

    record Of(Component label, DialogAction action) implements ActionButton {}
}
