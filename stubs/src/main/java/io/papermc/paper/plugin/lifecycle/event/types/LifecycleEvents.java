// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents: only the members W calls.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

/** The lifecycle event types. */
public final class LifecycleEvents {
    /** Fires when the command tree is (re)built; handlers register their commands on the registrar. */
    public static final LifecycleEventType<Object, ReloadableRegistrarEvent<Commands>> COMMANDS = () -> "commands";

    private LifecycleEvents() {
    }
}
