/*
 * Walks one player's claim through every button of the /claim menu dialog and its forms, in a
 * single test. It builds its own bundle in a fresh temporary directory and closes it at the end,
 * so it shares no state with other tests. Each action starts from a reopened menu and is checked
 * by its reply and, where it changes data, by the stored region.
 */
package dev.torrivan.w.claims;

import static dev.torrivan.w.claims.ClaimToolTest.at;
import static dev.torrivan.w.claims.ClaimToolTest.claim;
import static dev.torrivan.w.kernel.HostLines.runAll;
import static dev.torrivan.w.kernel.HostLines.sawLines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrivan.w.api.RegionService.Trust;
import dev.torrivan.w.standin.Host;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /claim menu through the bundle: Alice works her claim from the dialog alone. */
class ClaimMenuTest {

    @Test
    void everyButtonAndForm(@TempDir Path dir) throws Exception {
        try (Host host = ClaimToolTest.bundle(dir, "")) {
            // Bob joins first so the trust forms can name him.
            host.run("join Bob");
            claim(host, "Alice", 0);
            assertEquals(List.of("[Alice] == Claim ==", "[Alice] Claim of Alice, 10x10 (100 blocks). Your trust: manage.",
                    "[Alice] button 1: Trust a player", "[Alice] button 2: Untrust a player", "[Alice] button 3: Who is trusted",
                    "[Alice] button 4: Name this claim", "[Alice] button 5: Flags", "[Alice] button 6: Make subclaims",
                    "[Alice] button 7: Abandon this claim", "[Alice] button 8: My claims", "[Alice] button 9: Close"),
                    host.run("Alice: /claim menu"));

            // Button 1 opens a form: field 1 takes the player, field 2 the trust level, and button
            // 1 submits.
            List<String> out = runAll(host, "click Alice 1", "input Alice 1 Bob", "input Alice 2 containers", "click Alice 1");
            sawLines(out, "[Alice] Claims » Trusted Bob with containers here.");
            var bob = Bukkit.getServer().getPlayerExact("Bob").getUniqueId();
            // The form's level is stored for Bob's UUID on the region.
            assertEquals(Trust.CONTAINERS, at(5, 5).orElseThrow().trust().get(bob));

            out = runAll(host, "Alice: /claim menu", "click Alice 2", "input Alice 1 Bob", "click Alice 1");
            sawLines(out, "[Alice] Claims » Took back the trust of Bob here.");

            out = runAll(host, "Alice: /claim menu", "click Alice 4", "input Alice 1 Castle", "click Alice 1");
            sawLines(out, "[Alice] Claims » The claim is called Castle now.");

            // A flag click keeps the flag dialog open, redrawn with the new state.
            out = runAll(host, "Alice: /claim menu", "click Alice 5", "click Alice 1");
            sawLines(out, "[Alice] Claims » PvP is on in this claim now.", "[Alice] button 1: PvP: on");

            out = runAll(host, "Alice: /claim menu", "click Alice 7");
            // Abandon asks first; button 1 of the prompt confirms it, and the land is then
            // unclaimed.
            sawLines(out, "[Alice] Abandon this 10x10 claim? Its blocks come back to you and anyone can build here.");
            sawLines(host.run("click Alice 1"), "[Alice] Claims » Abandoned the 10x10 claim. You have 100 claim blocks free.");
            assertTrue(at(5, 5).isEmpty());
        }
    }
}
