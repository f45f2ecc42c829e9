/*
 * Checks that a claim protects its land and things from each trust level, and that its flags
 * govern fighting, monsters, explosions, fire and liquids. All tests share one bundle host, which
 * start() prepares once with Alice's claim, its chest and door, and the trusted players. Each test
 * drives that host through runAll and reads back the lines it printed: acts() keeps the verb
 * outcomes, and saw() looks for warnings. Tests that change a claim flag set it back to default
 * before they end, so later tests still see the default flags.
 */
package dev.torrivan.w.claims;

import static dev.torrivan.w.claims.ClaimToolTest.claim;
import static dev.torrivan.w.kernel.HostLines.runAll;
import static dev.torrivan.w.kernel.HostLines.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.kernel.SharedHost;
import dev.torrivan.w.standin.StandinServer;

import java.io.IOException;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Protection through the bundle: Alice claims x and z 100 to 109 with the claim tool, trusts Carol
 * and Cody with access, Dave and Dina with containers and Erin with build, and keeps a chest and a
 * door there. Every other player is untrusted. A player is warned once in 3 seconds, so each test
 * looks for warnings only to players no other test warns.
 */
class ProtectionTest extends SharedHost {

    @BeforeAll
    static void start() throws IOException {
        // One host for the whole class; every test below runs its lines against this same server
        // and claim.
        host = HostLines.bundle(dir);
        // The trusted players join before Alice names them in /trust.
        runAll(host, "join Carol", "join Cody", "join Dave", "join Dina", "join Erin");
        claim(host, "Alice", 100);
        // The chest at 101 64 101 and the door at 102 64 102 lie inside Alice's 100 to 109 claim;
        // they are the targets of the interact tests.
        runAll(host, "place Alice 101 64 101 CHEST", "place Alice 102 64 102 OAK_DOOR",
                "Alice: /trust Carol access", "Alice: /trust Cody access", "Alice: /trust Dave containers",
                "Alice: /trust Dina containers", "Alice: /trust Erin build");
    }

    /** The outcomes the host's verbs printed, such as {@code [Bob/break] STONE}. */
    static List<String> acts(List<String> out) {
        // Keeps verb results such as "[Bob/place] AIR" and the world events "[explode]", "[burn]"
        // and "[flow]". Warnings such as "[Bob] Claims » ..." have no slash after the name, so
        // they drop out.
        return out.stream().filter(l -> l.matches("\\[\\w+/\\w+] .*|\\[(explode|burn|flow)] .*")).toList();
    }

    static Material block(int x, int y, int z) {
        return ((StandinServer) Bukkit.getServer()).world("world").getBlockAt(x, y, z).getType();
    }

    @Test
    void buildingNeedsBuildTrust() {
        // The block each break or place prints is the one left at the spot: STONE means the break
        // was refused, and AIR after a place means the place was refused. Bob is refused inside
        // the claim at 101 and 102 but not in the wild at 120. Alice owns the claim, Erin has
        // build trust, and Dave's containers trust is not enough.
        List<String> out = runAll(host, "break Bob 101 63 103", "place Bob 102 64 103 STONE", "break Bob 120 63 120",
                "break Alice 103 63 103", "break Erin 104 63 103", "break Dave 101 63 104");
        saw(out, "[Bob] Claims » You need Alice's build trust to change this land.");
        saw(out, "[Dave] Claims » You need Alice's build trust");
        assertEquals(List.of("[Bob/break] STONE", "[Bob/place] AIR", "[Bob/break] AIR", "[Alice/break] AIR",
                "[Erin/break] AIR", "[Dave/break] STONE"), acts(out));
    }

    @Test
    void doorsNeedAccessAndChestsContainers() {
        // A chest warning to Carol can only show if her door use just before raised none, because
        // of the 3-second warning limit; access trust opens the door but not the chest.
        List<String> out = runAll(host, "interact Carol 102 64 102", "interact Carol 101 64 101",
                "interact Dina 101 64 101", "interact Frank 102 64 102");
        saw(out, "[Carol] Claims » You need Alice's containers trust to use that here.");
        // Containers trust lets Dina open the chest, so no trust message to her may appear at all.
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[Dina] ") && l.contains("trust")), String.join("\n", out));
        saw(out, "[Frank] Claims » You need Alice's access trust to use that here.");
    }

    @Test
    void entitiesNeedContainersToHitAndAccessToTrade() {
        // Alice stands at 105 64 105 inside the claim, so the villager spawns there. Gina is
        // untrusted, Dave has containers trust and Cody has only access trust.
        List<String> out = runAll(host, "move Alice 105 64 105", "spawn Alice VILLAGER", "attack Gina VILLAGER",
                "rightclick Gina VILLAGER", "attack Dave VILLAGER", "rightclick Cody VILLAGER", "attack Cody VILLAGER");
        saw(out, "[Gina] Claims » You need Alice's containers trust");
        // Hitting the villager needs containers trust: Dave hits, Gina and Cody are blocked.
        // Trading needs access trust: Cody's right-click goes through and Gina's is blocked.
        assertEquals(List.of("[Alice/move] AIR", "[Alice/spawn] 1 of 1 VILLAGER", "[Gina/attack] Villager blocked",
                "[Gina/rightclick] Villager blocked", "[Dave/attack] Villager hit", "[Cody/rightclick] Villager used",
                "[Cody/attack] Villager blocked"), acts(out));
    }

    @Test
    void pvpFollowsTheClaimsFlag() {
        // Three attacks. Inside the claim with the flag at default, fighting is refused. With the
        // flag on, it is allowed. Back at default but outside the claim at 120 and 121, no claim
        // rule applies.
        List<String> out = runAll(host, "move Alice 105 64 105", "move Hank 106 64 106", "attack Hank Alice",
                "Alice: /claim flag pvp on", "attack Hank Alice", "Alice: /claim flag pvp default",
                "move Alice 120 64 120", "move Hank 121 64 121", "attack Hank Alice");
        saw(out, "[Hank] Claims » Fighting is off in this claim.");
        // Only attack outcomes count here, since the moves and flag commands print lines of their
        // own.
        assertEquals(List.of("[Hank/attack] Alice blocked", "[Hank/attack] Alice hit", "[Hank/attack] Alice hit"),
                acts(out).stream().filter(l -> l.contains("attack")).toList());
    }

    @Test
    void monstersSpawnUnlessTheMobsFlagIsOff() {
        // "N of 1" is how many of the requested mobs appeared. With the mobs flag off, the zombie
        // is stopped but the villager still spawns, and at default zombies spawn again.
        List<String> out = runAll(host, "move Alice 106 64 106", "spawn Alice ZOMBIE", "Alice: /claim flag mobs off",
                "spawn Alice ZOMBIE", "spawn Alice VILLAGER", "Alice: /claim flag mobs default", "spawn Alice ZOMBIE");
        // The four spawns, in order: zombie at default, zombie with mobs off, villager with mobs
        // off, zombie back at default.
        assertEquals(List.of("[Alice/spawn] 1 of 1 ZOMBIE", "[Alice/spawn] 0 of 1 ZOMBIE",
                "[Alice/spawn] 1 of 1 VILLAGER", "[Alice/spawn] 1 of 1 ZOMBIE"),
                acts(out).stream().filter(l -> l.contains("spawn")).toList());
    }

    @Test
    void explosionsBreakClaimsOnlyWhereTheFlagIsOn() {
        // TNT in the wild beside the claim: the claim's edge x 100 stays.
        runAll(host, "explode 98 63 104");
        // The blast at x 98 clears the wild block at 99, while the claim's edge block at 100, just
        // as close, stays STONE.
        assertEquals(Material.AIR, block(99, 63, 104));
        assertEquals(Material.STONE, block(100, 63, 104));
        List<String> out = runAll(host, "move Alice 107 64 107", "spawn Alice VILLAGER", "explode 107 63 107",
                "Alice: /claim flag explosions on", "explode 107 63 107", "Alice: /claim flag explosions default");
        List<String> blasts = acts(out).stream().filter(l -> l.startsWith("[explode]")).toList();
        // With the explosions flag at default, the blast inside the claim breaks no blocks and
        // spares the villager.
        assertTrue(blasts.get(0).startsWith("[explode] 0 blocks broken") && !blasts.get(0).contains("Villager"), blasts.get(0));
        // Once the flag is on, the same blast breaks 75 blocks and reaches the villager.
        assertTrue(blasts.get(1).startsWith("[explode] 75 blocks broken") && blasts.get(1).contains("Villager"), blasts.get(1));
    }

    @Test
    void fireBurnsClaimsOnlyWhereTheFlagIsOn() {
        // Ivy is untrusted, so her ignite leaves AIR and draws the build-trust warning, while
        // Alice's ignite sets FIRE. The burn inside the claim at default leaves STONE, while the
        // wild burn at 130 and the claim burn with fire on both leave AIR.
        List<String> out = runAll(host, "ignite Ivy 103 64 106", "ignite Alice 104 64 106", "burn 103 63 108",
                "burn 130 63 130", "move Alice 105 64 105", "Alice: /claim flag fire on", "burn 103 63 108",
                "Alice: /claim flag fire default");
        saw(out, "[Ivy] Claims » You need Alice's build trust");
        // Keeps only the fire lines, in order: the two ignites, then the three burns.
        assertEquals(List.of("[Ivy/ignite] AIR", "[Alice/ignite] FIRE", "[burn] STONE", "[burn] AIR", "[burn] AIR"),
                acts(out).stream().filter(l -> l.contains("ignite") || l.contains("burn")).toList());
    }

    @Test
    void liquidsFlowOutOfClaimsButNotIn() {
        // Water at x 99 lies in the wild and flows east into the claim's edge at 100. Water at 109
        // lies inside the claim and flows east out of it to 110, or north to 100, which is still
        // claimed land.
        List<String> out = runAll(host, "place Alice 99 64 108 WATER", "flow 99 64 108 EAST",
                "place Alice 109 64 101 WATER", "flow 109 64 101 EAST", "flow 109 64 101 NORTH");
        // Flow into the claim from outside leaves AIR. Flow that starts inside the claim spreads
        // both out of it and within it.
        assertEquals(List.of("[flow] AIR", "[flow] WATER", "[flow] WATER"),
                acts(out).stream().filter(l -> l.startsWith("[flow]")).toList());
    }
}
