// Stand-in for Paper's io.papermc.paper.registry.data.dialog.body.DialogBody: only the members W calls.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public interface DialogBody {

    Component contents();

    static DialogBody plainMessage(Component contents) {
        return () -> contents;
    }
}
