// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType: only the members W calls.
package io.papermc.paper.plugin.lifecycle.event.types;

/** A kind of lifecycle event, for owners of type O, handing out events of type E. */
public interface LifecycleEventType<O, E> {
    String name();
}
