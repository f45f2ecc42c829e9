// Stand-in for Bukkit's org.bukkit.BanList: only the members W calls.
package org.bukkit;

public interface BanList<T> {
    BanEntry<T> getBanEntry(T target);
    void pardon(T target);
}
