// Stand-in for WorldGuard's session manager: only the bypass question W asks.
package com.sk89q.worldguard.session;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.LocalPlayer;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SessionManager {

    /** The players a test has given region bypass, in every world. */
    private final Set<UUID> bypass = ConcurrentHashMap.newKeySet();

    public Set<UUID> bypass() {
        return bypass;
    }

    public boolean hasBypass(LocalPlayer player, World world) {
        return bypass.contains(player.getUniqueId());
    }
}
