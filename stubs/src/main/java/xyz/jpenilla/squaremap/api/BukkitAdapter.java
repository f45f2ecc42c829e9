// Stand-in for squaremap's xyz.jpenilla.squaremap.api.BukkitAdapter: only the members W calls.
package xyz.jpenilla.squaremap.api;

import org.bukkit.World;

public final class BukkitAdapter {

    private BukkitAdapter() {
    }

    /** A world is known to squaremap by its name. */
    public static String worldIdentifier(World world) {
        return world.getName();
    }
}
