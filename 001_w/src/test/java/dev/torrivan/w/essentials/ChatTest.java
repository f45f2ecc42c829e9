/*
 * Checks that chat, once enabled in the essentials config, renders through the configured format
 * for every listener, with one shared host started before the test.
 */
package dev.torrivan.w.essentials;

import static dev.torrivan.w.kernel.HostLines.saw;

import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.kernel.SharedHost;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The chat format, switched on, through the bundle in the stand-in server. */
class ChatTest extends SharedHost {

    @BeforeAll
    static void start() throws IOException {
        host = HostLines.bundle(dir, "plugins/w-kernel/essentials/config.yml",
                "chat:\n  enabled: true\n  format: \"<gray>[<player>]</gray> <message>\"\n");
    }

    @Test
    void chatReadsInTheFormatAndTagsInMessagesStayText() {
        host.run("join Bob");
        List<String> out = host.run("Alice: hello <b>all</b>");
        // The gray tags of the format are applied and drop out of the plain output line, while the
        // message's own <b> tags come through unchanged as text.
        saw(out, "[Bob] [Alice] hello <b>all</b>");
        saw(out, "[CONSOLE] [Alice] hello <b>all</b>");
    }
}
