package dev.torrivan.w.essentials;

import static dev.torrivan.w.essentials.HomeTest.saw;

import dev.torrivan.w.standin.Host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The chat format, switched on, through the bundle in the stand-in server. */
class ChatTest {

    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() throws IOException {
        Files.writeString(Files.createDirectories(dir.resolve("plugins/w-kernel/essentials")).resolve("config.yml"),
                "chat:\n  enabled: true\n  format: \"<gray>[<player>]</gray> <message>\"\n");
        host = new Host(dir, List.of(Path.of("target/classes")));
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    @Test
    void chatReadsInTheFormatAndTagsInMessagesStayText() {
        host.run("join Bob");
        List<String> out = host.run("Alice: hello <b>all</b>");
        saw(out, "[Bob] [Alice] hello <b>all</b>");
        saw(out, "[CONSOLE] [Alice] hello <b>all</b>");
    }
}
