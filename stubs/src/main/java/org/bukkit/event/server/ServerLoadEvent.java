// Stand-in for Bukkit's org.bukkit.event.server.ServerLoadEvent: only the members W calls.
package org.bukkit.event.server;

import org.bukkit.event.Event;

/** Fired once every plug-in is enabled. */
public class ServerLoadEvent extends Event {
    private final LoadType type;

    public ServerLoadEvent(LoadType type) {
        this.type = type;
    }

    public LoadType getType() { return type; }

    public enum LoadType {
        STARTUP
    }
}
