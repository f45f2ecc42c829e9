/*
 * Seeds an Essentials data folder with user and warp files, some valid and some not, then checks
 * the import command: console only, a dry run that changes nothing, and a real run whose homes and
 * warps players can then use.
 */
package dev.torrivan.w.essentials;

import static dev.torrivan.w.kernel.HostLines.at;
import static dev.torrivan.w.kernel.HostLines.saw;
import static dev.torrivan.w.kernel.HostLines.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.kernel.SharedHost;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /wessentials import essentialsx from a plugins/Essentials folder beside the bundle's. */
class ImportTest extends SharedHost {

    @BeforeAll
    static void start() throws IOException {
        String ess = "plugins/Essentials/";
        host = HostLines.bundle(dir,
                ess + "userdata/" + uuid("Alice") + ".yml", """
                        last-account-name: Alice
                        homes:
                          Base: {world: world, x: 100.5, y: 70, z: -20.5, yaw: 90, pitch: 0}
                          nether: {world-name: world_nether, x: '5', y: 40, z: 5}
                          bad name: {world: world, x: 1, y: 2, z: 3}
                          lost: {world: nowhere, x: 1, y: 1, z: 1}
                        """,
                // A blank name falls back to the UUID rather than stopping the import.
                ess + "userdata/" + uuid("Bob") + ".yml", """
                        last-account-name: ''
                        homes:
                          cabin: {world: world, x: -7.5, y: 64, z: 3.5}
                        """,
                ess + "userdata/11111111-1111-1111-1111-111111111111.yml", "homes: [unclosed\n",
                ess + "userdata/not-a-uuid.yml", "homes: {}\n",
                ess + "warps/market.yml", "world: world\nx: 10.5\ny: 64\nz: 10.5\n",
                ess + "warps/broken.yml", "world: world\nx: 10\n");
    }

    @Test
    void importsHomesAndWarpsAfterADryRun() throws InterruptedException {
        // A player without op does not see the command at all.
        saw(host.run("Bob: /wessentials import essentialsx"), "[Bob] Unknown command: wessentials");
        // The five skips are Alice's home with a space in its name and the one in a missing world,
        // the unreadable YAML file, the file not named by a UUID, and the warp without y and z;
        // the 3 homes are Alice's two plus Bob's one.
        saw(HostLines.run(host, "/wessentials import essentialsx --dry-run", "Dry run"),
                "[CONSOLE] Essentials » Dry run: would import 3 homes and 1 warps; would skip 5.");
        // The dry run stored nothing, so Alice still has no homes.
        saw(host.run("Alice: /homes"), "[Alice] Essentials » You have no homes yet.");
        saw(HostLines.run(host, "/wessentials import essentialsx", "Imported"),
                "[CONSOLE] Essentials » Imported 3 homes and 1 warps; skipped 5.");
        // Imported names are lower-cased, and nether came in through world-name with a quoted x.
        saw(host.run("Alice: /homes"), "[Alice] Essentials » Your homes (2/3): base, nether");
        saw(host.run("Alice: /warp market"), "[Alice] Essentials » Warped to market.");
        host.run("Bob: /home cabin");
        // Bob's home, imported under a blank account name, still belongs to him.
        assertEquals(-7.5, at("Bob").getX());
    }
}
