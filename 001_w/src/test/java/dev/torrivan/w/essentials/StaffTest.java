/*
 * Tests staff commands on one shared host where Sam is op: flying, healing, feeding, game modes,
 * vanishing and viewing another player's inventory, each for oneself or a named player. Other
 * players get the unknown-command reply, and each test joins its own players.
 */
package dev.torrivan.w.essentials;

import static dev.torrivan.w.kernel.HostLines.saw;

import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.kernel.SharedHost;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The staff tools through the bundle: ops use them, other players do not see them. */
class StaffTest extends SharedHost {

    @BeforeAll
    static void start() throws IOException {
        host = HostLines.bundle(dir);
        host.run("op Sam");
    }

    @Test
    void flyHealAndFeedForOneselfAndOthers() {
        host.run("join Tom");
        saw(host.run("Sam: /fly"), "[Sam] Essentials » You can fly now.");
        // /fly toggles, so a second call turns flight off.
        saw(host.run("Sam: /fly"), "[Sam] Essentials » You can no longer fly.");
        var out = host.run("Sam: /fly Tom");
        saw(out, "[Sam] Essentials » Tom can fly now.");
        saw(out, "[Tom] Essentials » You can fly now.");
        // Tom is hurt first so the heal has health to restore.
        host.run("damage Tom 15");
        out = host.run("Sam: /heal Tom");
        saw(out, "[Sam] Essentials » Healed Tom.");
        saw(out, "[Tom] Essentials » You have been healed.");
        saw(host.run("Sam: /feed"), "[Sam] Essentials » You have been fed.");
        saw(host.run("Sam: /feed Tom"), "[Tom] Essentials » You have been fed.");
        for (String command : List.of("fly", "heal", "feed", "vanish", "v", "gmc", "gm creative")) {
            // Only the first word is echoed in the reply, so gm creative reports gm.
            saw(host.run("Tom: /" + command), "[Tom] Unknown command: " + command.split(" ")[0]);
        }
    }

    @Test
    void gameModesByNameShortcutAndForOthers() {
        host.run("join Uma");
        // The reply names the mode by its key, such as gameMode.creative.
        saw(host.run("Sam: /gmc"), "[Sam] Essentials » Your game mode is now gameMode.creative.");
        // /gm takes a one-letter shortcut, s being survival.
        saw(host.run("Sam: /gm s"), "[Sam] Essentials » Your game mode is now gameMode.survival.");
        saw(host.run("Sam: /gma Uma"), "[Uma] Essentials » Your game mode is now gameMode.adventure.");
        saw(host.run("Sam: /gmsp Uma"), "[Sam] Essentials » The game mode of Uma is now gameMode.spectator.");
        saw(host.run("Sam: /gms Uma"), "[Uma] Essentials » Your game mode is now gameMode.survival.");
        // An unknown mode name is refused.
        saw(host.run("Sam: /gm flying"), "[Sam] Essentials » flying is not a game mode.");
    }

    @Test
    void vanishedStaffAreHiddenFromPlayers() {
        host.run("join Vic");
        host.run("op Xia");
        saw(host.run("Sam: /vanish"), "[Sam] Essentials » You are now hidden from other players.");
        // To a non-op, a hidden player seems offline.
        saw(host.run("Vic: /msg Sam hi"), "[Vic] Essentials » Sam is not online.");
        // A player who joins later does not see Sam either; staff do.
        saw(host.run("Wes: /msg Sam hi"), "[Wes] Essentials » Sam is not online.");
        // Another op can still message Sam while he is hidden.
        saw(host.run("Xia: /msg Sam hi"), "[Sam] [Xia -> me] hi");
        saw(host.run("Sam: /v"), "[Sam] Essentials » You are visible again.");
        saw(host.run("Vic: /msg Sam hi"), "[Sam] [Vic -> me] hi");
        var out = host.run("Sam: /vanish Vic");
        saw(out, "[Sam] Essentials » Vic is now hidden.");
        saw(out, "[Vic] Essentials » You are now hidden from other players.");
        // /vanish toggles, so this second call shows Vic again.
        host.run("Sam: /vanish Vic");
    }

    @Test
    void invseeIsReadOnlyWithoutTheModifyPermission() {
        host.run("join Yan");
        host.run("hold Yan STONE 3");
        saw(host.run("Sam: /invsee Yan"), "[Sam] Essentials » Opened the items of Yan.");
        // Taking from slot 0 of the opened view yields Yan's 3 stones.
        saw(host.run("take Sam 0"), "[Sam/take] STONE x3");
        host.run("op Zed");
        // Zed is op but has the modify permission set false, so his view is read-only.
        host.run("permit Zed w.essentials.invsee.modify false");
        host.run("hold Yan STONE 2");
        saw(host.run("Zed: /invsee Yan"), "[Zed] Essentials » Opened the items of Yan, read-only.");
        // Taking from a read-only view is cancelled.
        saw(host.run("take Zed 0"), "[Zed/take] cancelled");
        // The ender variant is read-only too.
        saw(host.run("Zed: /invsee Yan ender"), "read-only");
        // A staff member cannot open their own items this way.
        saw(host.run("Zed: /invsee Zed"), "[Zed] Essentials » You cannot do that to yourself.");
        saw(host.run("Yan: /invsee Zed"), "[Yan] Unknown command: invsee");
    }
}
