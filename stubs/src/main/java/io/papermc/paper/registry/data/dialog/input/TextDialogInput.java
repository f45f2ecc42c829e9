// Stand-in for Paper's io.papermc.paper.registry.data.dialog.input.TextDialogInput: only the members W calls.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public record TextDialogInput(String key, Component label, String initial, int maxLength) implements DialogInput {

    public static final class Builder {
        private final String key;
        private final Component label;
        private String initial = "";
        private int maxLength = 32;

        Builder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        public Builder initial(String initial) {
            this.initial = initial;
            return this;
        }

        public Builder maxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        public TextDialogInput build() {
            return new TextDialogInput(key, label, initial, maxLength);
        }
    }
}
