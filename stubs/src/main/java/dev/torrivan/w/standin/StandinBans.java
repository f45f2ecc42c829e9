// Part of the stand-in Paper server used by the example host and the tests.
package dev.torrivan.w.standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.time.Instant;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.BanEntry;
import org.bukkit.BanList;

/** The profile ban list, by player id. */
public final class StandinBans implements BanList<PlayerProfile> {

    /** A player's id and name. */
    public record Profile(UUID getId, String getName) implements PlayerProfile { }

    record Entry(String getReason, Date getExpiration, String source) implements BanEntry<PlayerProfile> { }

    private final Map<UUID, Entry> entries = new ConcurrentHashMap<>();

    BanEntry<PlayerProfile> add(PlayerProfile profile, String reason, Instant expires, String source) {
        Entry entry = new Entry(reason, expires == null ? null : Date.from(expires), source);
        entries.put(profile.getId(), entry);
        return entry;
    }

    /** Banned now: an entry with no expiry or one still ahead. */
    boolean banned(UUID id) {
        Entry entry = entries.get(id);
        return entry != null && (entry.getExpiration() == null || entry.getExpiration().after(new Date()));
    }

    @Override
    public BanEntry<PlayerProfile> getBanEntry(PlayerProfile target) {
        return entries.get(target.getId());
    }

    @Override
    public void pardon(PlayerProfile target) {
        entries.remove(target.getId());
    }
}
