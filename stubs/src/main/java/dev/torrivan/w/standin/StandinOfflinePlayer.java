// Part of the stand-in Paper server used by the example host and the tests.
package dev.torrivan.w.standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.time.Instant;
import java.util.UUID;
import org.bukkit.BanEntry;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;

/** A player id this server has never seen join: no name, no play time. */
public final class StandinOfflinePlayer implements OfflinePlayer {

    private final StandinServer server;
    private final UUID id;

    public StandinOfflinePlayer(StandinServer server, UUID id) {
        this.server = server;
        this.id = id;
    }

    @Override public String getName() { return null; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return false; }
    @Override public Player getPlayer() { return null; }
    @Override public boolean hasPlayedBefore() { return false; }
    @Override public long getLastLogin() { return 0; }
    @Override public long getLastSeen() { return 0; }
    @Override public int getStatistic(Statistic statistic) { return 0; }
    @Override public PlayerProfile getPlayerProfile() { return new StandinBans.Profile(id, null); }
    @Override public boolean isBanned() { return server.bans().banned(id); }

    @Override
    public BanEntry<PlayerProfile> ban(String reason, Instant expires, String source) {
        return server.bans().add(getPlayerProfile(), reason, expires, source);
    }
}
