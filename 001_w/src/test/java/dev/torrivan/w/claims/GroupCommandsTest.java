/*
 * Runs /group for Alice on a fresh host in its own temporary folder; try-with-resources closes it.
 * The steps go through create, add, list, remove and delete in order, each step's reply depending
 * on the ones before. Bob's attempt shows that group names are looked up only among the asking
 * player's own groups.
 */
package dev.torrivan.w.claims;

import static dev.torrivan.w.kernel.HostLines.runAll;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.torrivan.w.standin.Host;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /group through the bundle. */
class GroupCommandsTest {

    @Test
    void createAddListRemoveDelete(@TempDir Path dir) throws Exception {
        try (Host host = ClaimToolTest.bundle(dir, "")) {
            runAll(host, "join Alice", "join Bob", "join Carol");
            assertEquals(List.of("[Alice] Claims » You have no groups. Make one with /group create <name>."), host.run("Alice: /group"));
            assertEquals(List.of("[Alice] Claims » Made group crew. Add players with /group add."), host.run("Alice: /group create crew"));
            // Names clash regardless of case, so "CREW" is refused as the same group as "crew".
            assertEquals(List.of("[Alice] Claims » You already have group crew."), host.run("Alice: /group create CREW"));
            // The dot in "a.b" is outside the allowed characters.
            assertEquals(List.of("[Alice] Claims » Group names are 1 to 16 letters, digits, _ or -."), host.run("Alice: /group create a.b"));
            assertEquals(List.of("[Alice] Claims » Added Bob to group crew."), host.run("Alice: /group add crew Bob"));
            assertEquals(List.of("[Alice] Claims » Bob is already in group crew."), host.run("Alice: /group add crew Bob"));
            host.run("Alice: /group add crew Carol");
            // The header shows the player's group count against a limit of 20. Each group line
            // shows its member count, 2 here, and the members' names.
            assertEquals(List.of("[Alice] Claims » Your groups (1/20):", "[Alice]  - group crew (2): Bob, Carol"), host.run("Alice: /group list"));
            assertEquals(List.of("[Alice] Claims » Took Bob out of group crew."), host.run("Alice: /group remove crew Bob"));
            assertEquals(List.of("[Alice] Claims » Bob is not in group crew."), host.run("Alice: /group remove crew Bob"));
            // Groups are each player's own.
            assertEquals(List.of("[Bob] Claims » You have no group called crew."), host.run("Bob: /group delete crew"));
            // Deleting a group also takes away the trust it held in Alice's claims.
            assertEquals(List.of("[Alice] Claims » Deleted group crew and its trust in your claims."), host.run("Alice: /group delete crew"));
            assertEquals(List.of("[Alice] Claims » You have no groups. Make one with /group create <name>."), host.run("Alice: /group list"));
        }
    }
}
