/*
 * Exercises kits on one shared host where Kim is op: kits are built from what Kim holds, then
 * claimed subject to cooldowns, one-time use and permissions, given by staff, handed out on first
 * join and deleted. Kim's hand is refilled with hold before each /createkit.
 */
package dev.torrivan.w.essentials;

import static dev.torrivan.w.kernel.HostLines.notSaw;
import static dev.torrivan.w.kernel.HostLines.saw;

import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.kernel.SharedHost;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Kits through the bundle: created from a staff member's inventory, claimed, given and deleted. */
class KitTest extends SharedHost {

    @BeforeAll
    static void start() throws IOException {
        host = HostLines.bundle(dir);
        // Kim needs op for /createkit and the staff commands used below.
        host.run("op Kim");
    }

    @Test
    void claimsWaitForTheCooldownAndOnceKitsStayClaimed() {
        host.run("hold Kim STONE 5");
        // Five stones make one stack, and the default permission is w.essentials.kit.
        saw(host.run("Kim: /createkit daily 2s"),
                "[Kim] Essentials » Created the daily kit (stacks: 1, cooldown: 2s, permission: w.essentials.kit).");
        // With no cooldown given, the kit can be claimed only once.
        host.run("Kim: /createkit bonus");
        saw(host.run("Lou: /kit"), "[Lou] Essentials » Kits: bonus, daily");
        saw(host.run("Lou: /kit daily"), "[Lou] Essentials » You received the daily kit.");
        saw(host.run("Lou: /kit daily"), "[Lou] Essentials » You can claim the daily kit again in ");
        // Waiting out the 2 second cooldown lets the same kit be claimed again.
        host.run("wait 2");
        saw(host.run("Lou: /kit daily"), "[Lou] Essentials » You received the daily kit.");
        saw(host.run("Lou: /kit bonus"), "[Lou] Essentials » You received the bonus kit.");
        saw(host.run("Lou: /kit bonus"), "[Lou] Essentials » You have already claimed the bonus kit.");
        // The kits landed in Lou's inventory.
        host.run("Kim: /invsee Lou");
        // Slot 0 holds 15 stones: two daily claims and one bonus claim of 5 each.
        saw(host.run("take Kim 0"), "[Kim/take] STONE x15");
    }

    @Test
    void restrictedKitsNeedTheirPermissionButStaffCanGiveThem() {
        host.run("hold Kim STONE 1");
        // A cooldown of 0 shows as none, and restricted access gives the kit its own permission,
        // w.essentials.kits.vip.
        saw(host.run("Kim: /createkit vip 0 restricted"), "cooldown: none, permission: w.essentials.kits.vip).");
        notSaw(host.run("Max: /kit"), "vip");
        saw(host.run("Max: /kit vip"), "[Max] Essentials » You may not claim the vip kit.");
        var out = host.run("Kim: /kit vip Max");
        saw(out, "[Kim] Essentials » Gave the vip kit to Max.");
        saw(out, "[Max] Essentials » You received the vip kit.");
        // Kit names match regardless of case.
        saw(host.run("Kim: /delkit VIP"), "[Kim] Essentials » Deleted the vip kit.");
        saw(host.run("Kim: /kit vip Max"), "[Kim] Essentials » There is no kit named vip.");
        saw(host.run("Max: /createkit mine"), "[Max] Unknown command: createkit");
    }

    @Test
    void createKitRefusesBadInput() {
        host.run("hold Kim STONE 1");
        saw(host.run("Kim: /createkit x 5y"), "[Kim] Essentials » 5y is not a cooldown");
        // The third argument must be an access word, restricted being one.
        saw(host.run("Kim: /createkit x 1h secret"), "[Kim] Essentials » secret is not an access");
        saw(host.run("Kim: /createkit bad.name"), "[Kim] Essentials » Names are 1 to 24 letters");
        saw(host.run("Nia: /kit nothing"), "[Nia] Essentials » There is no kit named nothing.");
    }

    @Test
    void newPlayersGetTheStarterKitOnce() {
        host.run("hold Kim STONE 7");
        host.run("Kim: /createkit starter");
        // Once a kit named starter exists, a first join hands it out with a welcome.
        saw(host.run("join Oz"), "[Oz] Essentials » Welcome! You received the starter kit.");
        host.run("quit Oz");
        // A second join of the same player gives nothing.
        notSaw(host.run("join Oz"), "starter");
        host.run("Kim: /invsee Oz");
        saw(host.run("take Kim 0"), "[Kim/take] STONE x7");
        // Players who join later in this class get no starter kit.
        host.run("Kim: /delkit starter");
    }
}
