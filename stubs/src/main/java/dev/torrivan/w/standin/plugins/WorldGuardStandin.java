// Stand-in for the WorldGuard plug-in: its platform, holding the regions of each world and who may bypass them.
package dev.torrivan.w.standin.plugins;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.RegionContainer;
import com.sk89q.worldguard.session.SessionManager;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

/** Loaded as "WorldGuard"; {@code WorldGuard.getInstance().getPlatform()} answers with it. */
public class WorldGuardStandin extends JavaPlugin {

    private final SessionManager sessions = new SessionManager();
    private final RegionContainer regions = new RegionContainer();

    /** The loaded stand-in, or null. */
    public static WorldGuardStandin running() {
        return Bukkit.getServer().getPluginManager().getPlugin("WorldGuard") instanceof WorldGuardStandin p ? p : null;
    }

    public SessionManager getSessionManager() {
        return sessions;
    }

    public RegionContainer getRegionContainer() {
        return regions;
    }

    /** Adds a box region between two corners, for a test to give members, owners or a build flag. */
    public ProtectedCuboidRegion region(World world, String id, int x1, int y1, int z1, int x2, int y2, int z2) {
        var region = new ProtectedCuboidRegion(id, false, BlockVector3.at(x1, y1, z1), BlockVector3.at(x2, y2, z2));
        regions.get(BukkitAdapter.adapt(world)).addRegion(region);
        return region;
    }
}
