// Stand-in for Paper's io.papermc.paper.registry.data.dialog.DialogBase: only the members W calls.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface DialogBase {

    Component title();

    List<DialogBody> body();

    List<DialogInput> inputs();

    DialogAfterAction afterAction();

    static Builder builder(Component title) {
        return new Builder(title);
    }

    /** What happens to the dialog after a button is clicked: CLOSE it, or leave it open (NONE). */
    enum DialogAfterAction {
        CLOSE, NONE
    }

    final class Builder {
        private final Component title;
        private List<DialogBody> body = List.of();
        private List<DialogInput> inputs = List.of();
        private DialogAfterAction afterAction = DialogAfterAction.CLOSE;

        private Builder(Component title) {
            this.title = title;
        }

        public Builder body(List<? extends DialogBody> body) {
            this.body = List.copyOf(body);
            return this;
        }

        public Builder inputs(List<? extends DialogInput> inputs) {
            this.inputs = List.copyOf(inputs);
            return this;
        }

        /** Not used by the stand-in: there is no escape key. */
        public Builder canCloseWithEscape(boolean canCloseWithEscape) {
            return this;
        }

        /** Not used by the stand-in: it never pauses. */
        public Builder pause(boolean pause) {
            return this;
        }

        public Builder afterAction(DialogAfterAction afterAction) {
            this.afterAction = afterAction;
            return this;
        }

        public DialogBase build() {
            return new Of(title, body, inputs, afterAction);
        }
    }

    record Of(Component title, List<DialogBody> body, List<DialogInput> inputs, DialogAfterAction afterAction)
            implements DialogBase {}
}
