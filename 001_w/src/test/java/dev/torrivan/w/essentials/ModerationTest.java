/*
 * Tests mutes, kicks, bans and temporary bans on one shared host where Mod and Ops are ops. Each
 * notice goes to the acting staff member, the other ops and the console, while the target sees a
 * message or a kick screen. Timed punishments are checked by waiting past their end.
 */
package dev.torrivan.w.essentials;

import static dev.torrivan.w.kernel.HostLines.notSaw;
import static dev.torrivan.w.kernel.HostLines.saw;

import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.kernel.SharedHost;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Mutes, kicks and bans through the bundle, with the notices to staff (ops) and the console. */
class ModerationTest extends SharedHost {

    @BeforeAll
    static void start() throws IOException {
        host = HostLines.bundle(dir);
        host.run("op Mod");
        host.run("op Ops");
    }

    @Test
    void mutedPlayersCannotChatOrMessageUntilUnmuted() {
        host.run("join Amy");
        var out = host.run("Mod: /mute Amy 10m spamming chat");
        // Notices name the actor, the target, the duration and the reason in one line.
        saw(out, "[Mod] Essentials » Mod muted Amy for 10m: spamming chat");
        saw(out, "[Ops] Essentials » Mod muted Amy for 10m: spamming chat");
        saw(out, "[CONSOLE] Essentials » Mod muted Amy for 10m: spamming chat");
        saw(out, "[Amy] Essentials » You are muted for 10m: spamming chat");
        out = host.run("Amy: hello");
        // A muted chat line is refused with the remaining time and reaches no one.
        saw(out, "[Amy] Essentials » You are muted for ");
        notSaw(out, "<Amy> hello");
        out = host.run("Amy: /msg Mod hello");
        saw(out, "[Amy] Essentials » You are muted for ");
        // A private message from a muted player is refused too, and Mod receives nothing.
        notSaw(out, "[Mod]");
        out = host.run("Mod: /unmute Amy");
        saw(out, "[Ops] Essentials » Mod unmuted Amy.");
        saw(out, "[Amy] Essentials » You are no longer muted.");
        saw(host.run("Amy: hello"), "[CONSOLE] <Amy> hello");
        saw(host.run("Mod: /unmute Amy"), "[Mod] Essentials » Amy is not muted.");
        // Non-ops do not see moderation commands.
        saw(host.run("Amy: /mute Mod"), "[Amy] Unknown command: mute");
    }

    @Test
    void muteWithoutDurationIsForeverAndATimedOneRunsOut() {
        host.run("join Bud");
        // From the console the actor is CONSOLE; being is not a duration, so it starts the reason
        // and the mute has no end.
        saw(host.run("/mute Bud being rude"), "[CONSOLE] Essentials » CONSOLE muted Bud forever: being rude");
        host.run("/unmute Bud");
        // With a duration and no reason, the reason reads no reason given.
        saw(host.run("/mute Bud 1s"), "[Bud] Essentials » You are muted for 1s: no reason given");
        // Two seconds is past the 1s mute, so the next chat line goes through.
        host.run("wait 2");
        saw(host.run("Bud: free again"), "[CONSOLE] <Bud> free again");
    }

    @Test
    void kickDisconnectsWithTheReason() {
        host.run("join Cat");
        var out = host.run("Mod: /kick Cat calm down");
        saw(out, "[Cat/kick] You were kicked: calm down");
        saw(out, "[Ops] Essentials » Mod kicked Cat: calm down");
        // A kicked player is offline, so a second kick is refused.
        saw(host.run("Mod: /kick Cat"), "[Mod] Essentials » Cat is not online.");
    }

    @Test
    void banKeepsAPlayerOutUntilUnbanned() {
        host.run("join Dan");
        var out = host.run("Mod: /ban Dan griefing");
        saw(out, "[Dan/kick] You are banned forever: griefing");
        saw(out, "[Ops] Essentials » Mod banned Dan forever: griefing");
        // The ban holds on rejoin, kicking again with the same reason.
        saw(host.run("join Dan"), "[Dan/kick] You are banned forever: griefing");
        saw(host.run("Mod: /unban Dan"), "[Ops] Essentials » Mod unbanned Dan.");
        saw(host.run("join Dan"), "Dan joined the game");
        // Unbanning twice reports that the player is not banned.
        saw(host.run("Mod: /unban Dan"), "[Mod] Essentials » Dan is not banned.");
    }

    @Test
    void aTempbanRunsOut() {
        host.run("join Eve");
        saw(host.run("Mod: /tempban Eve 3s"), "[Eve/kick] You are banned for 3s: no reason given");
        saw(host.run("join Eve"), "[Eve/kick] You are banned for ");
        host.run("wait 3");
        saw(host.run("join Eve"), "Eve joined the game");
        // The second argument of /tempban must be a duration.
        saw(host.run("Mod: /tempban Eve soon"), "[Mod] Essentials » soon is not a duration");
    }

    @Test
    void staffCannotPunishThemselvesOrEachOther() {
        saw(host.run("Mod: /mute Mod"), "[Mod] Essentials » You cannot do that to yourself.");
        // Ops cannot punish other ops; both ban and kick report the target as exempt.
        saw(host.run("Mod: /ban Ops"), "[Mod] Essentials » Ops is exempt.");
        saw(host.run("Mod: /kick Ops"), "[Mod] Essentials » Ops is exempt.");
        // Targets must have joined before.
        saw(host.run("Mod: /mute Nobody"), "[Mod] Essentials » No player named Nobody has played here.");
    }
}
