// Stand-in for Bukkit's org.bukkit.OfflinePlayer: only the members W calls.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.time.Instant;
import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    Player getPlayer();
    boolean hasPlayedBefore();
    long getLastLogin();
    long getLastSeen();
    int getStatistic(Statistic statistic);
    PlayerProfile getPlayerProfile();
    boolean isBanned();
    BanEntry<PlayerProfile> ban(String reason, Instant expires, String source);
}
