// Stand-in for WorldGuard's com.sk89q.worldguard.protection.ApplicableRegionSet: only the members W calls.
package com.sk89q.worldguard.protection;

import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;

import java.util.List;

public final class ApplicableRegionSet {

    private final List<ProtectedCuboidRegion> regions;

    public ApplicableRegionSet(List<ProtectedCuboidRegion> regions) {
        this.regions = regions;
    }

    public List<ProtectedCuboidRegion> getRegions() {
        return regions;
    }

    /**
     * BUILD: a region that denies it wins, then one that allows it; otherwise the player must be a
     * member or owner of every region here. No region at all allows it.
     */
    public boolean testState(LocalPlayer player, Flags flag) {
        if (regions.stream().anyMatch(r -> Boolean.FALSE.equals(r.getBuild()))) return false;
        if (regions.stream().anyMatch(r -> Boolean.TRUE.equals(r.getBuild()))) return true;
        return regions.stream().allMatch(r -> r.getMembers().contains(player.getUniqueId())
                || r.getOwners().contains(player.getUniqueId()));
    }
}
