// Stand-in for Bukkit's org.bukkit.BanEntry: only the members W calls.
package org.bukkit;

import java.util.Date;

public interface BanEntry<T> {
    Date getExpiration();
    String getReason();
}
