// Stand-in for Bukkit's org.bukkit.event.Event: only the members W calls.
package org.bukkit.event;

public abstract class Event {

    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
