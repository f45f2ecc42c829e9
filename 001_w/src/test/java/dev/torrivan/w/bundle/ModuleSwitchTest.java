package dev.torrivan.w.bundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrivan.w.api.IncompatibleModuleException;
import dev.torrivan.w.api.PlaceholderService;
import dev.torrivan.w.api.WKernel;
import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.kernel.placeholder.Placeholders;
import dev.torrivan.w.kernel.text.Messages;
import dev.torrivan.w.standin.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bundle with modules.economy off, beside w-probe, a plug-in that registers with the kernel. */
class ModuleSwitchTest {

    /** Registers itself as a module, with messages, a config and a placeholder. */
    public static class Probe extends JavaPlugin {

        public record Settings(int size) {
        }

        @Override
        public void onEnable() {
            WKernel kernel = getServer().getServicesManager().load(WKernel.class);
            try {
                kernel.register(this, "^0.1.0");
            } catch (IncompatibleModuleException e) {
                throw new IllegalStateException(e);
            }
            kernel.messages().load(this);
            kernel.config().open(this, "config.yml", new Settings(3));
            kernel.placeholders().register(this, "hello", (player, arg) -> "hi");
        }
    }

    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(dir.resolve("plugins/w-kernel"));
        Files.writeString(dir.resolve("plugins/w-kernel/config.yml"), "modules:\n  economy: false\n");
        Files.createDirectories(dir.resolve("probe"));
        Files.writeString(dir.resolve("probe/plugin.yml"), """
                name: w-probe
                version: 1.0.0
                main: dev.torrivan.w.bundle.ModuleSwitchTest$Probe
                depend: [w-kernel]
                """);
        Files.createDirectories(dir.resolve("plugins/w-probe/lang"));
        Files.writeString(dir.resolve("plugins/w-probe/lang/en_us.properties"), "w-probe.hello=Hello from the probe\n");
        host = new Host(dir, List.of(Path.of("target/classes"), dir.resolve("probe")));
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    @Test
    void aModuleSwitchedOffIsLeftOut() {
        List<String> out = host.run("/wplugins modules");
        assertTrue(out.contains("[CONSOLE]  - w-claims 0.1.0 (needs w-api ^0.1.0)"), out::toString);
        assertTrue(out.stream().noneMatch(l -> l.contains("w-economy")), out::toString);
        assertFalse(Files.exists(dir.resolve("plugins/w-kernel/economy")));
    }

    @Test
    void aPluginThatDisablesHasItsModuleMessagesConfigsAndPlaceholdersDropped() throws Exception {
        Placeholders placeholders = (Placeholders) Bukkit.getServer().getServicesManager().load(PlaceholderService.class);
        Files.writeString(dir.resolve("plugins/w-probe/config.yml"), "size: lots\n");
        assertTrue(host.run("/wplugins modules").contains("[CONSOLE]  - w-probe 1.0.0 (needs w-api ^0.1.0)"));
        assertEquals("Hello from the probe", Messages.plain(Component.translatable("w-probe.hello")));
        assertEquals("hi", placeholders.resolve(null, "probe_hello"));
        assertTrue(HostLines.run(host, "/wplugins reload", "Reloaded").stream().anyMatch(l -> l.contains("w-probe/config.yml")));

        host.run("disable w-probe");
        assertTrue(host.run("/wplugins modules").stream().noneMatch(l -> l.contains("w-probe")));
        assertEquals("w-probe.hello", Messages.plain(Component.translatable("w-probe.hello")));
        assertNull(placeholders.resolve(null, "probe_hello"));
        assertTrue(HostLines.run(host, "/wplugins reload", "Reloaded").stream().noneMatch(l -> l.contains("w-probe")));
    }
}
