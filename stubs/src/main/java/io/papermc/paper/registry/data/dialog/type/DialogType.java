// Stand-in for Paper's io.papermc.paper.registry.data.dialog.type.DialogType: only the members W calls.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.ArrayList;
import java.util.List;

public interface DialogType {

    /** The buttons in the order the player sees them; an exit button comes last. */
    List<ActionButton> buttons();

    static MultiActionBuilder multiAction(List<ActionButton> actions) {
        return new MultiActionBuilder(actions);
    }

    static DialogType confirmation(ActionButton yes, ActionButton no) {
        return () -> List.of(yes, no);
    }

    static DialogType notice(ActionButton action) {
        return () -> List.of(action);
    }

    final class MultiActionBuilder {
        private final List<ActionButton> buttons;

        private MultiActionBuilder(List<ActionButton> actions) {
            buttons = new ArrayList<>(actions);
        }

        /** Not used by the stand-in: buttons are listed one a line. */
        public MultiActionBuilder columns(int columns) {
            return this;
        }

        public MultiActionBuilder exitAction(ActionButton exit) {
            buttons.add(exit);
            return this;
        }

        public DialogType build() {
            List<ActionButton> list = List.copyOf(buttons);
            return () -> list;
        }
    }
}
