// Stand-in for WorldGuard's com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion: a box with members, owners and a build flag.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ProtectedCuboidRegion {

    private final String id;
    private final BlockVector3 min;
    private final BlockVector3 max;
    private final Set<UUID> members = ConcurrentHashMap.newKeySet();
    private final Set<UUID> owners = ConcurrentHashMap.newKeySet();
    /** The build flag: true allows, false denies, null leaves it to membership. */
    private volatile Boolean build;

    public ProtectedCuboidRegion(String id, boolean transientRegion, BlockVector3 a, BlockVector3 b) {
        this.id = id;
        this.min = BlockVector3.at(Math.min(a.x(), b.x()), Math.min(a.y(), b.y()), Math.min(a.z(), b.z()));
        this.max = BlockVector3.at(Math.max(a.x(), b.x()), Math.max(a.y(), b.y()), Math.max(a.z(), b.z()));
    }

    public String getId() {
        return id;
    }

    public Set<UUID> getMembers() {
        return members;
    }

    public Set<UUID> getOwners() {
        return owners;
    }

    public Boolean getBuild() {
        return build;
    }

    public void setBuild(Boolean build) {
        this.build = build;
    }

    /** True when the two boxes share at least one block. */
    public boolean intersects(ProtectedCuboidRegion o) {
        return min.x() <= o.max.x() && o.min.x() <= max.x()
                && min.y() <= o.max.y() && o.min.y() <= max.y()
                && min.z() <= o.max.z() && o.min.z() <= max.z();
    }
}
