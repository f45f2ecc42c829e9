/*
 * Exercises each /claim subcommand through one shared bundle host, built by ClaimToolTest.bundle.
 * Each test claims its own land at a separate offset with ClaimToolTest.claim, so no test depends
 * on another's claim. Replies are compared as exact lines or checked for lines in order. The at
 * helper reads back the stored region at a point to confirm the change. Player names differ per
 * test, and operator rights are granted only in admin.
 */
package dev.torrivan.w.claims;

import static dev.torrivan.w.claims.ClaimToolTest.at;
import static dev.torrivan.w.claims.ClaimToolTest.claim;
import static dev.torrivan.w.kernel.HostLines.notSaw;
import static dev.torrivan.w.kernel.HostLines.runAll;
import static dev.torrivan.w.kernel.HostLines.sawLines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrivan.w.api.RegionService;
import dev.torrivan.w.kernel.SharedHost;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * /claim through the bundle. Each test claims its own land with the tool: a player claims x and z
 * from n to n + 9 and stands in the middle.
 */
class ClaimCommandsTest extends SharedHost {

    @BeforeAll
    static void start() throws IOException {
        host = ClaimToolTest.bundle(dir, "");
    }

    @Test
    void hereListNameAndTrusted() {
        // The player joins before the first /claim, since the reply quotes their free blocks: 100
        // with no claim yet.
        host.run("join Alice");
        assertEquals(List.of("[Alice] Claims » Nobody has claimed this land. Right-click two corners with a "
                + "item.minecraft.golden_shovel to claim it; you have 100 claim blocks free."), host.run("Alice: /claim"));
        // Ten by ten blocks is 100 blocks, the whole allowance, so the list below shows 0 free.
        claim(host, "Alice", 0);
        assertEquals(List.of("[Alice] Claims » Claim of Alice, 10x10 (100 blocks). Your trust: manage."), host.run("Alice: /claim"));
        assertEquals(List.of("[Alice] Claims » The claim is called Home Base now."), host.run("Alice: /claim name Home Base"));
        assertEquals(List.of("[Alice] Claims » Your claims use 100 of 100 blocks; 0 free:",
                "[Alice]  - \"Home Base\" world at 4, 4: 10x10 (100 blocks)"), host.run("Alice: /claim list"));
        // "off" clears the name rather than setting it to the word.
        assertEquals(List.of("[Alice] Claims » The claim has no name now."), host.run("Alice: /claim name off"));
        // Bob stands inside the claim; /trust with no level gives him build, the level the trusted
        // list then shows.
        List<String> out = runAll(host, "join Bob", "move Bob 5 64 5", "Bob: /claim name Mine", "Alice: /trust Bob", "Alice: /claim trusted");
        sawLines(out, "[Bob] Claims » Only Alice can name this claim.", "[Alice] Claims » Trusted in the claim of Alice:",
                "[Alice]  - Bob: build");
        // Listing trust needs manage, so build trust is not enough.
        sawLines(host.run("Bob: /claim trusted"), "[Bob] Claims » You need manage trust from Alice for that.");
    }

    @Test
    void abandonGivesTheBlocksBack() {
        claim(host, "Dave", 100);
        sawLines(runAll(host, "move Bob 105 64 105", "Bob: /claim abandon"), "[Bob] Claims » Only Dave can abandon this claim.");
        // Abandoning refunds the blocks, back to 100 free.
        assertEquals(List.of("[Dave] Claims » Abandoned the 10x10 claim. You have 100 claim blocks free."), host.run("Dave: /claim abandon"));
        assertTrue(at(105, 105).isEmpty());
        // The second try finds no claim where Dave stands.
        assertEquals(List.of("[Dave] Claims » You are not standing in a claim."), host.run("Dave: /claim abandon"));
    }

    @Test
    void subdivideAndRestrict() {
        claim(host, "Erin", 200);
        // A whole claim can't be restricted.
        sawLines(host.run("Erin: /claim restrict"), "[Erin] Claims » Only subclaims can be restricted.");
        // The first subdivide turns on subclaim mode, the two clicks mark 201 to 203, the second
        // subdivide turns it off, and Erin steps inside.
        runAll(host, "Erin: /claim subdivide", "interact Erin 201 63 201", "interact Erin 203 63 203", "Erin: /claim subdivide",
                "move Erin 202 64 202");
        // Restrict is a toggle: the first call sets it, the second clears it.
        assertEquals(List.of("[Erin] Claims » This subclaim is restricted now: only its own trust counts."), host.run("Erin: /claim restrict"));
        assertTrue(at(202, 202).orElseThrow().restricted());
        assertEquals(List.of("[Erin] Claims » This subclaim takes the trust of its claim again."), host.run("Erin: /claim restrict"));
        assertFalse(at(202, 202).orElseThrow().restricted());
    }

    @Test
    void flags() {
        claim(host, "Fay", 300);
        // With nothing set, each flag shows the server default.
        assertEquals(List.of("[Fay] Claims » Flags in the claim of Fay:", "[Fay]  - PvP: off (server default)",
                "[Fay]  - Monsters: on (server default)", "[Fay]  - Explosions: off (server default)",
                "[Fay]  - Fire: off (server default)"), host.run("Fay: /claim flag"));
        assertEquals(List.of("[Fay] Claims » PvP is on in this claim now."), host.run("Fay: /claim flag pvp on"));
        sawLines(host.run("Fay: /claim flag"), "[Fay]  - PvP: on (set here)");
        // "default" drops the claim's own value.
        assertEquals(List.of("[Fay] Claims » PvP is back to the server default: off."), host.run("Fay: /claim flag pvp default"));
        // Changing flags takes the owner; Bob has no trust here.
        sawLines(runAll(host, "move Bob 305 64 305", "Bob: /claim flag fire on"), "[Bob] Claims » Only Fay can change the flags here.");
    }

    @Test
    void buyNeedsTheMoney() {
        host.run("join Gus");
        // A new player has 0.00 coins, so the purchase is refused with the price quoted.
        assertEquals(List.of("[Gus] Claims » That costs 10.00 coins and you have 0.00 coins."), host.run("Gus: /claim buy 10"));
        // Ten blocks cost 10.00 here, leaving 25 - 10 = 15.00 coins and 100 + 10 = 110 free
        // blocks.
        sawLines(runAll(host, "/eco give Gus 25", "Gus: /claim buy 10"),
                "[Gus] Claims » Bought 10 claim blocks for 10.00 coins. You have 110 free.");
        sawLines(host.run("Gus: /balance"), "[Gus] Economy » Your balance is 15.00 coins.");
    }

    @Test
    void admin() {
        claim(host, "Hal", 400);
        host.run("move Olga 405 64 405");
        // /claim delete is not for players.
        notSaw(host.run("Olga: /claim delete"), "Deleted");
        // Operator rights alone do not bypass ownership; ignore does, a second ignore turns it
        // off, and delete then removes the claim.
        List<String> out = runAll(host, "op Olga", "Olga: /claim name Keep",
                "Olga: /claim ignore", "Olga: /claim name Keep", "Olga: /claim ignore", "Olga: /claim delete");
        sawLines(out, "[Olga] Claims » Only Hal can name this claim.", "[Olga] Claims » You ignore claims now.",
                "[Olga] Claims » The claim is called Keep now.", "[Olga] Claims » You respect claims again.",
                "[Olga] Claims » Deleted the 10x10 claim of Hal.");
        assertTrue(at(405, 405).isEmpty());
        // Server claim mode takes the next two corners: 500 to 530 inclusive is 31 by 31, or 961
        // blocks.
        out = runAll(host, "Olga: /claim server", "hold Olga GOLDEN_SHOVEL", "interact Olga 500 63 500", "interact Olga 530 63 530", "Olga: /claim server",
                "move Olga 510 64 510", "Olga: /claim");
        sawLines(out, "[Olga] Claims » Made a server claim of 31x31.",
                "[Olga] Claims » Claim of Server, 31x31 (961 blocks). Your trust: manage.");
        // A server claim has the fixed SERVER owner instead of a player.
        assertEquals(RegionService.Region.SERVER, at(510, 510).orElseThrow().owner());
        assertEquals(List.of("[CONSOLE] Claims » Hal has 50 bonus claim blocks now."), host.run("/claim give-blocks Hal 50"));
        // Taking 80 from 50 bonus blocks would go below zero, so the balance stays at 50.
        assertEquals(List.of("[CONSOLE] Claims » Hal has only 50 bonus claim blocks, and can't go below zero."),
                host.run("/claim give-blocks Hal -80"));
    }
}
