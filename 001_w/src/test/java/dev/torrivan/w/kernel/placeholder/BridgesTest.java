/*
 * Registers a placeholder with the kernel's PlaceholderService, then resolves it through
 * PlaceholderAPI and MiniPlaceholders on one shared server. Both placeholder plug-ins start before
 * the bundle, and closing the host afterwards must remove the w expansion from MiniPlaceholders.
 */
package dev.torrivan.w.kernel.placeholder;

import static dev.torrivan.w.kernel.HostLines.BUNDLE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.torrivan.w.api.PlaceholderService;
import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.kernel.SharedHost;
import dev.torrivan.w.standin.StandinServer;
import dev.torrivan.w.standin.plugins.Standins;

import io.github.miniplaceholders.api.MiniPlaceholders;

import java.io.IOException;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The kernel's placeholders through PlaceholderAPI (stand-in) and MiniPlaceholders (the real API). */
class BridgesTest extends SharedHost {

    static Player alice;

    @BeforeAll
    static void start() throws IOException {
        // Order of start: both placeholder plug-ins before BUNDLE.
        host = HostLines.bundle(dir, List.of(Standins.path("PlaceholderAPI"), Standins.path("MiniPlaceholders"), BUNDLE));
        StandinServer server = (StandinServer) Bukkit.getServer();
        alice = server.player("Alice");
        // A placeholder of module w-test, owned by the bundle: test_hello, with an optional argument.
        server.getServicesManager().load(PlaceholderService.class).register(server.getPluginManager().getPlugin("w-kernel"),
                "w-test", "hello", (player, arg) -> "hi " + (arg.isEmpty() ? player.getName() : arg));
    }

    @AfterAll
    static void stop() {
        // Closed here rather than left to SharedHost, so the next line can check that shutdown
        // removed the w expansion.
        host.close();
        host = null;
        assertNull(MiniPlaceholders.expansionByName("w"));
    }

    @Test
    void placeholderApiAnswersTheKernelPlaceholders() {
        // In PlaceholderAPI form the module w-test appears as test and the argument follows after
        // an underscore; an unknown placeholder stays as written.
        assertEquals("hi Alice, hi bob, %w_nothing%",
                PlaceholderAPI.setPlaceholders(alice, "%w_test_hello%, %w_test_hello_bob%, %w_nothing%"));
    }

    @Test
    void miniPlaceholdersAnswersTheKernelPlaceholdersForAPlayer() {
        // MiniPlaceholders uses tags: w_test_hello alone gives the player's name, and with :bob
        // gives bob; the result is flattened to plain text for comparison.
        assertEquals("hi Alice, hi bob", PlainTextComponentSerializer.plainText().serialize(MiniMessage.miniMessage()
                .deserialize("<w_test_hello>, <w_test_hello:bob>", alice, MiniPlaceholders.audiencePlaceholders())));
    }
}
