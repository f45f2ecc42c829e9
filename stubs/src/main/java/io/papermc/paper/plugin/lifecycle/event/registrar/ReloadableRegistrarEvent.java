// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent: only the members W calls.
package io.papermc.paper.plugin.lifecycle.event.registrar;

/** A lifecycle event that may fire more than once, handing out a registrar. */
public interface ReloadableRegistrarEvent<R> {
    R registrar();
}
