// Stand-in for Paper's io.papermc.paper.dialog.Dialog: only the members W calls.
package io.papermc.paper.dialog;

import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.function.Consumer;

import net.kyori.adventure.dialog.DialogLike;

public interface Dialog extends DialogLike {

    DialogBase base();

    DialogType type();

    /** The consumer gets a factory whose empty() starts the builder it fills. */
    static Dialog create(Consumer<Factory> value) {
        Builder builder = new Builder();
        value.accept(() -> builder);
        return new Of(builder.base, builder.type);
    }

    interface Factory {
        Builder empty();
    }

    final class Builder {
        private DialogBase base;
        private DialogType type;

        public Builder base(DialogBase base) {
            this.base = base;
            return this;
        }

        public Builder type(DialogType type) {
            this.type = type;
            return this;
        }
    }

    record Of(DialogBase base, DialogType type) implements Dialog {}
}
