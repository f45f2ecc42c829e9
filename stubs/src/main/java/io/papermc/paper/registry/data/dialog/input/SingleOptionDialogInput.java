// Stand-in for Paper's io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput: only the members W calls.
package io.papermc.paper.registry.data.dialog.input;

import java.util.List;

import net.kyori.adventure.text.Component;

public record SingleOptionDialogInput(String key, Component label, List<OptionEntry> entries) implements DialogInput {

    /** The option marked initial, else the first one. */
    @Override
    public String initial() {
        return entries.stream().filter(OptionEntry::initial).findFirst().orElse(entries.get(0)).id();
    }

    public record OptionEntry(String id, Component display, boolean initial) {

        public static OptionEntry create(String id, Component display, boolean initial) {
            return new OptionEntry(id, display, initial);
        }
    }

    public static final class Builder {
        private final String key;
        private final Component label;
        private final List<OptionEntry> entries;

        Builder(String key, Component label, List<OptionEntry> entries) {
            this.key = key;
            this.label = label;
            this.entries = List.copyOf(entries);
        }

        public SingleOptionDialogInput build() {
            return new SingleOptionDialogInput(key, label, entries);
        }
    }
}
