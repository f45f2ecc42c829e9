/*
 * Covers /nick on one shared host: a nickname replaces the name in chat until cleared with off,
 * plain players get only unstyled names of limited length that nobody else uses, and ops may style
 * nicknames and set them for others.
 */
package dev.torrivan.w.essentials;

import static dev.torrivan.w.kernel.HostLines.saw;

import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.kernel.SharedHost;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /nick through the bundle: the display name, its styling limits and uniqueness. */
class NickTest extends SharedHost {

    @BeforeAll
    static void start() throws IOException {
        host = HostLines.bundle(dir);
    }

    @Test
    void nickIsTheDisplayNameUntilOff() {
        saw(host.run("Ava: /nick Starling"), "[Ava] Essentials » The nickname of Ava is now Starling.");
        // Chat shows the nickname in place of the account name.
        saw(host.run("Ava: hello"), "[CONSOLE] <Starling> hello");
        saw(host.run("Ava: /nick off"), "[Ava] Essentials » Cleared the nickname of Ava.");
        saw(host.run("Ava: hello"), "[CONSOLE] <Ava> hello");
    }

    @Test
    void stylingNeedsPermissionAndTheTextStaysPlainShortAndUnique() {
        saw(host.run("Bea: /nick <red>Bea"), "[Bea] Essentials » You may not use colours or styles in a nickname.");
        saw(host.run("Bea: /nick two words"), "[Bea] Essentials » A nickname is letters, digits and _ only, at most 16 long.");
        saw(host.run("Bea: /nick abcdefghijklmnopq"), "at most 16 long.");
        host.run("join Cal");
        // Uniqueness ignores case and covers account names, so cal clashes with Cal.
        saw(host.run("Bea: /nick cal"), "[Bea] Essentials » cal is already a player's name or nickname.");
        host.run("Cal: /nick Comet");
        // Nicknames count as taken too, again ignoring case.
        saw(host.run("Bea: /nick COMET"), "[Bea] Essentials » COMET is already a player's name or nickname.");
        // Staff may style nicks, also for others; tags do not count towards the length.
        host.run("op Dax");
        saw(host.run("Dax: /nick Bea <gradient:red:blue>Abcdefghijklmnop</gradient>"),
                "[Dax] Essentials » The nickname of Bea is now Abcdefghijklmnop.");
        saw(host.run("Bea: hi"), "[CONSOLE] <Abcdefghijklmnop> hi");
        // Tags are stripped before the check, so the plain text still clashes with Bea's nickname
        // despite the different case.
        saw(host.run("Dax: /nick Cal <bold>abcdefghijklmnop"), "abcdefghijklmnop is already a player's name or nickname.");
    }
}
