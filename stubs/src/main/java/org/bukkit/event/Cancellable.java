// Stand-in for Bukkit's org.bukkit.event.Cancellable: only the members W calls.
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
