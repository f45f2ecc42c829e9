/*
 * Checks private messaging on one shared host: delivery to both sides, replies to the last
 * partner, the command's aliases, ignoring, and staff-only social spy.
 */
package dev.torrivan.w.essentials;

import static dev.torrivan.w.kernel.HostLines.notSaw;
import static dev.torrivan.w.kernel.HostLines.saw;

import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.kernel.SharedHost;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /msg, /r, /ignore and /socialspy through the bundle in the stand-in server. */
class MessagingTest extends SharedHost {

    @BeforeAll
    static void start() throws IOException {
        host = HostLines.bundle(dir);
    }

    @Test
    void messagesRepliesAndAliases() {
        host.run("join Ann");
        var out = host.run("Bo: /msg Ann hello there");
        saw(out, "[Bo] [me -> Ann] hello there");
        saw(out, "[Ann] [Bo -> me] hello there");
        // Ann's /r goes to Bo, the player who messaged her.
        saw(host.run("Ann: /r hi back"), "[Bo] [Ann -> me] hi back");
        // Each alias of /msg delivers the same way as /msg.
        for (String alias : List.of("tell", "w", "whisper", "m", "pm")) {
            saw(host.run("Bo: /" + alias + " Ann via " + alias), "[Ann] [Bo -> me] via " + alias);
        }
        // Bo's last partner is Ann, so /reply reaches her.
        saw(host.run("Bo: /reply again"), "[Ann] [Bo -> me] again");
        saw(host.run("Bo: /msg Bo me"), "[Bo] Essentials » You cannot message yourself.");
        saw(host.run("Bo: /msg Nobody hi"), "[Bo] Essentials » Nobody is not online.");
        // Cid has had no messages, so there is no reply target.
        saw(host.run("Cid: /r hi"), "[Cid] Essentials » There is nobody to reply to.");
    }

    @Test
    void ignoreDropsMessagesAndChatSilently() {
        host.run("join Dot");
        // Only players who have joined before can be ignored.
        saw(host.run("Dot: /ignore Eli"), "[Dot] Essentials » No player named Eli has played here.");
        host.run("join Eli");
        saw(host.run("Dot: /ignore Eli"), "[Dot] Essentials » You now ignore Eli.");
        saw(host.run("Dot: /ignore"), "[Dot] Essentials » You ignore: Eli");
        var out = host.run("Eli: /msg Dot psst");
        saw(out, "[Eli] [me -> Dot] psst");
        // An ignored sender still sees their own copy, and the recipient gets nothing, not even a
        // notice.
        notSaw(out, "[Dot]");
        out = host.run("Eli: hello all");
        saw(out, "[Eli] <Eli> hello all");
        // Public chat from Eli is hidden from Dot as well.
        notSaw(out, "[Dot]");
        // Running /ignore again on the same name removes it.
        saw(host.run("Dot: /ignore Eli"), "[Dot] Essentials » You no longer ignore Eli.");
        saw(host.run("Eli: /msg Dot psst"), "[Dot] [Eli -> me] psst");
        // Staff cannot be ignored.
        host.run("op Fay");
        saw(host.run("Dot: /ignore Fay"), "[Dot] Essentials » Fay cannot be ignored.");
    }

    @Test
    void socialSpyIsForStaffAndCopiesOthersMessages() {
        host.run("join Gus");
        // Non-ops get the unknown-command reply, as if /socialspy did not exist.
        saw(host.run("Gus: /socialspy"), "[Gus] Unknown command: socialspy");
        host.run("op Hal");
        saw(host.run("Hal: /spy"), "[Hal] Essentials » Social spy is on.");
        host.run("join Ida");
        // With spy on, Hal gets a copy of a message between two other players.
        saw(host.run("Gus: /msg Ida secret"), "[Hal] [spy] Gus -> Ida: secret");
        saw(host.run("Hal: /socialspy"), "[Hal] Essentials » Social spy is off.");
        notSaw(host.run("Gus: /msg Ida secret"), "[Hal]");
    }
}
