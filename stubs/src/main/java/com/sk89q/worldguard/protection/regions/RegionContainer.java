// Stand-in for WorldGuard's region container: one region manager per world.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.managers.RegionManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RegionContainer {

    private final Map<World, RegionManager> managers = new ConcurrentHashMap<>();

    public RegionManager get(World world) {
        return managers.computeIfAbsent(world, w -> new RegionManager());
    }
}
