/*
 * Defines land claims as rectangles in x and z on one world, each with a per-player trust map and
 * an optional parent that makes it a subclaim. Lookups find the region at a point, the trust a
 * player holds in a region, and the regions or subclaims tied to a player or a parent. Trust
 * levels are ordered so that a higher level covers every lower one. Region's with methods return
 * new checked records instead of changing the current one.
 */
package dev.torrivan.w.api;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;

public interface RegionService {
    Optional<Region> regionAt(Location at);

    Optional<Region> regionAt(UUID world, int x, int z);

    boolean allows(UUID actor, Location at, Trust required);

    Trust trustOf(UUID actor, Region region);

    List<Region> regionsOf(UUID actor);

    List<Region> subclaimsOf(Region parent);

    enum Trust {
        ACCESS,
        CONTAINERS,
        BUILD,
        MANAGE;

        /**
         * Relies on declaration order. BUILD covers CONTAINERS and ACCESS, while ACCESS covers
         * only itself, so reordering the constants changes every check.
         */
        public boolean covers(Trust needed) {
            return compareTo(needed) >= 0;
        }
    }

    record Region(
        long id,
        UUID world,
        UUID owner,
        int minX,
        int minZ,
        int maxX,
        int maxZ,
        Map<UUID, Trust> trust,
        long parent,
        boolean restricted) {
        public Region {
            if (world == null || owner == null) {
                throw new IllegalArgumentException("a region needs a world and an owner");
            }
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException(
                    "region corners must be min then max, got " + minX + "," + minZ + " to " + maxX + "," + maxZ);
            }
            // A parent of 0 marks a top-level region, and only a subclaim may be restricted.
            if (parent == 0 && restricted) throw new IllegalArgumentException("only a subclaim can be restricted");
            // Copying also rejects a null map and null keys or values, and it keeps later changes
            // to the caller's map out of the region.
            trust = Map.copyOf(trust);
        }

        public Region(long id, UUID world, UUID owner, int minX, int minZ, int maxX, int maxZ, Map<UUID, Trust> trust) {
            this(id, world, owner, minX, minZ, maxX, maxZ, trust, 0, false);
        }

        public static final UUID SERVER = new UUID(0L, 1L);

        public static final UUID PUBLIC = new UUID(0L, 0L);

        public boolean subclaim() {
            return parent != 0;
        }

        public Region withTrust(Map<UUID, Trust> trust) {
            return new Region(id, world, owner, minX, minZ, maxX, maxZ, trust, parent, restricted);
        }

        public Region withCorners(int minX, int minZ, int maxX, int maxZ) {
            return new Region(id, world, owner, minX, minZ, maxX, maxZ, trust, parent, restricted);
        }

        public Region withRestricted(boolean restricted) {
            return new Region(id, world, owner, minX, minZ, maxX, maxZ, trust, parent, restricted);
        }

        /**
         * Bounds are inclusive, so a region from 0 to 0 is one block wide. area converts to long
         * before multiplying, so the product does not overflow int.
         */
        public int width() { return maxX - minX + 1; }
        public int length() { return maxZ - minZ + 1; }
        public long area() { return (long) width() * length(); }

        public boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        /**
         * True when the given rectangle lies wholly inside this one, with shared edges counting as
         * inside.
         */
        public boolean encloses(int minX, int minZ, int maxX, int maxZ) {
            return minX >= this.minX && maxX <= this.maxX && minZ >= this.minZ && maxZ <= this.maxZ;
        }

        /**
         * Because bounds are inclusive, rectangles that share only an edge row still overlap. For
         * example, x 0 to 9 and x 9 to 20 overlap at 9.
         */
        public boolean overlaps(int minX, int minZ, int maxX, int maxZ) {
            return this.minX <= maxX && minX <= this.maxX && this.minZ <= maxZ && minZ <= this.maxZ;
        }
    }
}
