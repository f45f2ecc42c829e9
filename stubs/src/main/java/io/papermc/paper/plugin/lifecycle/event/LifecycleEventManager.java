// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager: only the members W calls.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

/** Where an owner (a plug-in) registers its handlers for lifecycle events. */
public interface LifecycleEventManager<O> {
    <E> void registerEventHandler(LifecycleEventType<? super O, E> eventType, LifecycleEventHandler<? super E> handler);
}
