package dev.torrivan.w.claims;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.torrivan.w.api.RegionService.Region;
import dev.torrivan.w.api.RegionService.Trust;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GriefPreventionImportTest {

    static final UUID WORLD = UUID.randomUUID();
    static final UUID ALICE = UUID.randomUUID();
    static final UUID BOB = UUID.randomUUID();

    @Test
    void readsClaimsSubclaimsAndTrust(@TempDir Path gp) throws Exception {
        var data = Files.createDirectories(gp.resolve("ClaimData"));
        Files.writeString(data.resolve("7.yml"), """
                Lesser Boundary Corner: World;-20;64;5
                Greater Boundary Corner: world;10;80;30
                Owner: %s
                Builders:
                - %s
                Containers: []
                Accessors:
                - public
                - %s
                Managers:
                - %s
                Parent Claim ID: -1
                """.formatted(ALICE, BOB, BOB, ALICE));
        Files.writeString(data.resolve("8.yml"), """
                Lesser Boundary Corner: world;0;64;10
                Greater Boundary Corner: world;5;64;20
                Owner: ''
                Builders: []
                Containers: []
                Accessors: []
                Managers: []
                Parent Claim ID: 7
                """);
        Files.writeString(data.resolve("9.yml"), """
                Lesser Boundary Corner: nowhere;0;64;0
                Greater Boundary Corner: nowhere;9;64;9
                Owner: ''
                Parent Claim ID: -1
                """);
        Files.writeString(data.resolve("_nextClaimID"), "10");

        var read = GriefPreventionImport.read(gp, Map.of("world", WORLD));

        assertEquals(3, read.files());
        assertEquals(List.of(new GriefPreventionImport.Problem("9.yml", "world", "nowhere")), read.problems());
        var top = read.entries().get(0).claim();
        assertEquals(List.of(-20, 5, 10, 30, 7L), List.of(top.minX(), top.minZ(), top.maxX(), top.maxZ(), read.entries().get(0).id()));
        assertEquals(ALICE, top.owner());
        // Bob keeps the higher of his two levels; the owner is never trusted.
        assertEquals(Map.of(BOB, Trust.BUILD, Region.PUBLIC, Trust.ACCESS), top.trust());
        var sub = read.entries().get(1);
        assertEquals(7, sub.parent());
        assertNull(sub.claim().owner());
        assertEquals(Set.of(ALICE), GriefPreventionImport.players(read, List.of(top)));
    }

    @Test
    void topsUpOnlyPlayersShortOfBlocks() {
        var read = new GriefPreventionImport.Read(0, List.of(), List.of());
        var topUps = GriefPreventionImport.topUps(read, Set.of(ALICE, BOB),
                p -> p.equals(ALICE) ? 500 : 100, p -> 200);
        assertEquals(Map.of(ALICE, 300L), topUps);
    }
}
