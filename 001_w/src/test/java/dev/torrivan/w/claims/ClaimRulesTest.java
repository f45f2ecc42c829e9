package dev.torrivan.w.claims;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrivan.w.api.JournalEvent;
import dev.torrivan.w.api.RegionService;
import dev.torrivan.w.api.RegionService.Region;
import dev.torrivan.w.api.RegionService.Trust;
import dev.torrivan.w.kernel.SharedHost;
import dev.torrivan.w.standin.StandinServer;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the claim jobs rest on, against the bundle's own store (min width 5, min area 100):
 * what overlaps, what blocks a claim costs, and what each trust level covers.
 */
class ClaimRulesTest extends SharedHost {

    static final JournalEvent.Actor TEST = JournalEvent.Actor.system("test");

    static Claims claims;
    static UUID world;

    @BeforeAll
    static void start() throws Exception {
        host = ClaimToolTest.bundle(dir, "");
        claims = (Claims) Bukkit.getServer().getServicesManager().load(RegionService.class);
        world = ((StandinServer) Bukkit.getServer()).world("world").getUID();
    }

    static Claims.Outcome create(UUID owner, int x1, int z1, int x2, int z2, long allowance) {
        return claims.create(owner, world, x1, z1, x2, z2, allowance, TEST, "test");
    }

    @Test
    void overlapsAndBlockCounts() {
        UUID alice = UUID.randomUUID();
        UUID bob = UUID.randomUUID();
        var first = create(alice, 0, 0, 9, 9, 300);
        assertEquals(200, first.free());
        // Corners are inclusive: sharing the column x 9 overlaps, the next column does not.
        assertEquals(Claims.Status.OVERLAPS, create(bob, 9, 0, 18, 9, 300).status());
        long bobs = create(bob, 10, 0, 19, 9, 300).region().id();
        assertEquals(Claims.Status.TOO_NARROW, create(alice, 100, 0, 103, 30, 300).status());
        assertEquals(Claims.Status.TOO_SMALL, create(alice, 100, 0, 108, 8, 300).status());
        assertEquals(50, create(alice, 100, 100, 114, 109, 300).free());

        long id = first.region().id();
        // A resize pays only for the growth: 50 more blocks, all that is left.
        assertEquals(0, claims.resize(id, 0, 0, 9, 14, 300, TEST, "test").free());
        assertEquals(Claims.Status.NOT_ENOUGH_BLOCKS, claims.resize(id, 0, 0, 9, 15, 300, TEST, "test").status());
        assertEquals(bobs, claims.resize(id, 0, 0, 10, 14, 1000, TEST, "test").conflict().id());

        // Subclaims are free, must stay inside their claim and clear each other, and hold it open.
        assertEquals(Claims.Status.OK, claims.subdivide(id, 1, 1, 3, 3, TEST, "test").status());
        assertEquals(300, claims.used(alice));
        assertEquals(Claims.Status.OVERLAPS, claims.subdivide(id, 3, 3, 5, 5, TEST, "test").status());
        assertEquals(Claims.Status.OUTSIDE, claims.subdivide(id, 8, 8, 12, 12, TEST, "test").status());
        assertEquals(Claims.Status.CUTS_SUBCLAIM, claims.resize(id, 0, 2, 9, 14, 300, TEST, "test").status());
    }

    @Test
    void trustLevels() {
        UUID owner = UUID.randomUUID();
        UUID builder = UUID.randomUUID();
        UUID stranger = UUID.randomUUID();
        long id = create(owner, 1000, 1000, 1009, 1009, 100).region().id();
        claims.trust(id, builder, Trust.BUILD, TEST, "test");
        // A group of someone else's, trusted here, gives its members nothing.
        var other = claims.createGroup(stranger, "crew", TEST, "test").group();
        claims.member(other.id(), stranger, true, TEST, "test");
        Region claim = claims.trust(id, other.id(), Trust.MANAGE, TEST, "test").orElseThrow();
        assertNull(claims.trustOf(stranger, claim));
        // Each level covers those below it and none above.
        assertTrue(claims.allows(builder, claim, Trust.CONTAINERS));
        assertFalse(claims.allows(builder, claim, Trust.MANAGE));
    }
}
