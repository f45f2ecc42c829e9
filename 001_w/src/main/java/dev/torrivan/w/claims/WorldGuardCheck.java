package dev.torrivan.w.claims;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Refuses a claim that lands on a region the claimant may not build in.
 *
 * <p>Returns the id of the first region overlapping the claim in which the player fails the BUILD
 * flag, or null when there is none, the player has bypass, or WorldGuard cannot be asked.
 */
final class WorldGuardCheck implements ClaimTool.Guard {

    private final Logger log;
    /**
     * Set on the first failure so the warning is logged once, not on every claim.
     */
    private volatile boolean warned;

    WorldGuardCheck(Logger log) {
        this.log = log;
    }

    @Override
    public String blocked(Player player, UUID worldId, int minX, int minZ, int maxX, int maxZ) {
        var world = Bukkit.getWorld(worldId);
        // A world that is not loaded cannot be checked, so the claim is allowed.
        if (world == null) return null;
        try {
            var platform = WorldGuard.getInstance().getPlatform();
            var local = WorldGuardPlugin.inst().wrapPlayer(player);
            var weWorld = BukkitAdapter.adapt(world);
            // Players with WorldGuard bypass in this world are never blocked.
            if (platform.getSessionManager().hasBypass(local, weWorld)) return null;

            var regions = platform.getRegionContainer().get(weWorld);
            if (regions == null) return null;
            // A transient probe region, never stored, covering the full world height so regions
            // above or below the claim still overlap it.
            var claim = new ProtectedCuboidRegion(
                    "w-claims-check", true,
                    BlockVector3.at(minX, world.getMinHeight(), minZ),
                    BlockVector3.at(maxX, world.getMaxHeight() - 1, maxZ));
            // Each overlapping region is tested with its own applicable set, so priorities and
            // inherited flags apply; the first failing region in iteration order is returned.
            for (var region : regions.getApplicableRegions(claim).getRegions())
                if (!regions.getApplicableRegions(region).testState(local, Flags.BUILD))
                    return region.getId();
            return null;
        } catch (RuntimeException | LinkageError e) {
            if (!warned) {
                warned = true;
                log.log(Level.WARNING, "Could not check WorldGuard regions for a claim;"
                        + " claims are made without the check", e);
            }
            return null;
        }
    }
}
