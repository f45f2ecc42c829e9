/*
 * Tests the trust commands on one shared host whose bundle gives every player 100 blocks and earns
 * none from play time. Bob, Carol and Dave join once for the whole class. Each test then claims
 * its own 10x10 area at x and z 0, 100, 200 or 300, so claims on the shared host never overlap.
 * Trust is read back through the trust helper, which parses the player's /claim reply where they
 * stand. That makes each check depend on claim having moved the players into the middle of that
 * test's claim.
 */
package dev.torrivan.w.claims;

import static dev.torrivan.w.claims.ClaimToolTest.claim;
import static dev.torrivan.w.kernel.HostLines.runAll;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.torrivan.w.kernel.SharedHost;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * /trust and /untrust through the bundle, and the trust levels they give, as /claim tells each
 * player. Each test has its own claim of x and z n to n + 9, owned by a player of its own.
 */
class ClaimTrustTest extends SharedHost {

    @BeforeAll
    static void start() throws IOException {
        // An empty claims config adds no extra settings, so unlike ClaimToolTest's class host, no
        // world is listed as disabled.
        host = ClaimToolTest.bundle(dir, "");
        runAll(host, "join Bob", "join Carol", "join Dave");
    }

    /** The trust /claim reports for the player where they stand. */
    static String trust(String player) {
        // Only the first line of the /claim reply is read; it must hold the "Your trust: " text.
        String line = host.run(player + ": /claim").get(0);
        // Takes the text from just after "Your trust: " (12 characters) up to but not including
        // the line's last character, so a line ending "Your trust: build" plus one more character
        // yields "build".
        return line.substring(line.indexOf("Your trust: ") + 12, line.length() - 1);
    }

    @Test
    void trustAndUntrustPlayersAndEveryone() {
        // Alice owns 0 to 9, and Bob and Carol stand at 5, 5 inside it.
        claim(host, "Alice", 0, "Bob", "Carol");
        assertEquals("none", trust("Bob"));
        assertEquals(List.of("[Alice] Claims » Trusted Bob to build here."), host.run("Alice: /trust Bob"));
        assertEquals("build", trust("Bob"));
        assertEquals(List.of("[Alice] Claims » Trusted everyone with doors, buttons and beds here."), host.run("Alice: /trust public access"));
        assertEquals("access", trust("Carol"));
        assertEquals(List.of("[Alice] Claims » Took back the trust of Bob here."), host.run("Alice: /untrust Bob"));
        // Bob keeps what everyone has.
        assertEquals("access", trust("Bob"));
        // The public trust is not an entry for Bob, so a second untrust finds nothing of his to
        // take back.
        assertEquals(List.of("[Alice] Claims » There is no trust here for Bob."), host.run("Alice: /untrust Bob"));
        assertEquals(List.of("[Alice] Claims » Took back the trust of everyone here."), host.run("Alice: /untrust public"));
        assertEquals("none", trust("Carol"));
    }

    @Test
    void trustAndUntrustAGroup() {
        claim(host, "Erin", 100, "Bob", "Carol");
        runAll(host, "Erin: /group create crew", "Erin: /group add crew Bob");
        // The group gets the containers level, which its member Bob then reports while Carol,
        // outside the group, stays at none.
        assertEquals(List.of("[Erin] Claims » Trusted group crew with containers here."), host.run("Erin: /trust group crew containers"));
        assertEquals("containers", trust("Bob"));
        assertEquals("none", trust("Carol"));
        assertEquals(List.of("[Erin] Claims » Took back the trust of group crew here."), host.run("Erin: /untrust group crew"));
        assertEquals("none", trust("Bob"));
        // An unknown group name is refused before any trust is given.
        assertEquals(List.of("[Erin] Claims » You have no group called nobody."), host.run("Erin: /trust group nobody"));
    }

    /** Only the owner makes or unmakes managers; a manager trusts others below that. */
    @Test
    void managersAndTheirLimits() {
        claim(host, "Fay", 200, "Bob", "Carol", "Dave");
        // Before any manage trust exists, Bob may not trust anyone in Fay's claim.
        assertEquals(List.of("[Bob] Claims » You need manage trust from Fay for that."), host.run("Bob: /trust Carol"));
        // Both Bob and Dave become managers, so Bob's untrust of Dave tests one manager acting on
        // another.
        runAll(host, "Fay: /trust Bob manage", "Fay: /trust Dave manage");
        assertEquals(List.of("[Bob] Claims » Trusted Carol to build here."), host.run("Bob: /trust Carol"));
        assertEquals(List.of("[Bob] Claims » Only Fay can give manage trust here."), host.run("Bob: /trust Carol manage"));
        assertEquals(List.of("[Bob] Claims » Only Fay can change a manager's trust."), host.run("Bob: /untrust Dave"));
        assertEquals(List.of("[Bob] Claims » Fay owns this claim."), host.run("Bob: /trust Fay"));
        // Manage trust is for players only, never for the public entry.
        assertEquals(List.of("[Fay] Claims » Everyone can't be given manage trust."), host.run("Fay: /trust public manage"));
        // The owner can take a manager's trust back, which Bob could not.
        assertEquals(List.of("[Fay] Claims » Took back the trust of Dave here."), host.run("Fay: /untrust Dave"));
    }

    /** A subclaim takes its claim's trust, unless restricted; then only its own counts. */
    @Test
    void subclaimsInheritUnlessRestricted() {
        // Gus owns 300 to 309, and Bob and Carol stand at 305, 305.
        claim(host, "Gus", 300, "Bob", "Carol");
        // The subclaim spans 304 to 306, so it covers the spot where all three stand. Bob's build
        // trust lands on the whole claim, made before the subclaim. Carol's access is given while
        // Gus stands in the subclaim, so it belongs to the subclaim.
        runAll(host, "Gus: /trust Bob", "Gus: /claim subdivide", "interact Gus 304 63 304", "interact Gus 306 63 306",
                "Gus: /claim subdivide", "Gus: /trust Carol access");
        assertEquals("build", trust("Bob"));
        assertEquals("access", trust("Carol"));
        // Restricting the subclaim cuts off its claim's trust, so Bob drops to none while Carol
        // keeps the subclaim's own access.
        host.run("Gus: /claim restrict");
        assertEquals("none", trust("Bob"));
        assertEquals("access", trust("Carol"));
    }
}
