// Stand-in for Paper's io.papermc.paper.registry.data.dialog.action.DialogActionCallback: only the members W calls.
package io.papermc.paper.registry.data.dialog.action;

import io.papermc.paper.dialog.DialogResponseView;

import net.kyori.adventure.audience.Audience;

@FunctionalInterface
public interface DialogActionCallback {

    void accept(DialogResponseView response, Audience audience);
}
