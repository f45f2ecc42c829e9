// Stand-in for Paper's io.papermc.paper.registry.data.dialog.input.DialogInput: only the members W calls.
package io.papermc.paper.registry.data.dialog.input;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface DialogInput {

    /** The name $(key) in a command template and the response view go by. */
    String key();

    Component label();

    /** The value before the player fills the input: its text, or the id of the initial option. */
    String initial();

    static TextDialogInput.Builder text(String key, Component label) {
        return new TextDialogInput.Builder(key, label);
    }

    static SingleOptionDialogInput.Builder singleOption(String key, Component label,
            List<SingleOptionDialogInput.OptionEntry> entries) {
        return new SingleOptionDialogInput.Builder(key, label, entries);
    }
}
