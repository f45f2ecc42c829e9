// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler: only the members W calls.
package io.papermc.paper.plugin.lifecycle.event.handler;

/** Runs when its lifecycle event fires. */
@FunctionalInterface
public interface LifecycleEventHandler<E> {
    void run(E event);
}
