// Stand-in for WorldGuard's com.sk89q.worldguard.bukkit.WorldGuardPlugin: only the members W calls.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.LocalPlayer;

import org.bukkit.entity.Player;

public final class WorldGuardPlugin {

    private static final WorldGuardPlugin INSTANCE = new WorldGuardPlugin();

    public static WorldGuardPlugin inst() {
        return INSTANCE;
    }

    public LocalPlayer wrapPlayer(Player player) {
        // Only the player's UUID is kept, unlike WorldGuard's own player wrapper.
        return new LocalPlayer(player.getUniqueId());
    }
}
