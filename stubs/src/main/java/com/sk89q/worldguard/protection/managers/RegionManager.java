// Stand-in for WorldGuard's com.sk89q.worldguard.protection.managers.RegionManager: a world's regions in memory.
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public final class RegionManager {

    private final Map<String, ProtectedCuboidRegion> regions = new ConcurrentSkipListMap<>();

    public void addRegion(ProtectedCuboidRegion region) {
        regions.put(region.getId(), region);
    }

    /** The stored regions that overlap {@code region}, in id order. */
    public ApplicableRegionSet getApplicableRegions(ProtectedCuboidRegion region) {
        return new ApplicableRegionSet(regions.values().stream().filter(region::intersects).toList());
    }
}
