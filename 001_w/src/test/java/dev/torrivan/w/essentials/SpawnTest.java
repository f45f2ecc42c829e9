/*
 * Checks spawn on one shared host with respawn teleport on and no cooldown: /spawn before and
 * after an op sets it, placement of first-time joiners, and respawn after death.
 */
package dev.torrivan.w.essentials;

import static dev.torrivan.w.kernel.HostLines.at;
import static dev.torrivan.w.kernel.HostLines.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.kernel.SharedHost;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Spawn through the bundle in the stand-in server, with teleport-on-respawn on. */
class SpawnTest extends SharedHost {

    @BeforeAll
    static void start() throws IOException {
        host = HostLines.bundle(dir, "plugins/w-kernel/essentials/config.yml",
                "spawn:\n  teleport-on-respawn: true\n  cooldown-seconds: 0\n");
    }

    @Test
    void setSpawnGoFirstJoinAndRespawn() {
        saw(host.run("Bob: /spawn"), "[Bob] Essentials » No spawn has been set yet.");
        host.run("op Alice");
        host.run("move Alice 40 64 -40");
        saw(host.run("Alice: /setspawn"), "[Alice] Essentials » Spawn set where you stand.");
        saw(host.run("Bob: /spawn"), "[Bob] Essentials » Teleported to spawn.");
        // Spawn was set at block 40, -40, so Bob lands at its centre, 40.5.
        assertEquals(40.5, at("Bob").getX());
        host.run("join Carol");
        // Carol joins for the first time and is placed at spawn.
        assertEquals(40.5, at("Carol").getX());
        host.run("move Carol 3 64 3");
        host.run("die Carol");
        host.run("respawn Carol");
        // Death then respawn sends Carol back to spawn's z of -39.5, not to where she died.
        assertEquals(-39.5, at("Carol").getZ());
        // Only a first join goes to spawn.
        host.run("move Carol 3 64 3");
        host.run("quit Carol");
        host.run("join Carol");
        // Rejoining leaves Carol at 3.5, where she quit.
        assertEquals(3.5, at("Carol").getX());
    }
}
