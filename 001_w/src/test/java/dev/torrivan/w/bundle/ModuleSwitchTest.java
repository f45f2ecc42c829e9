/*
 * Boots the bundle with the economy module switched off and adds a second plug-in, w-probe, which
 * depends on w-kernel and uses the kernel from its onEnable. Both tests share the host and the
 * temporary directory from SharedHost. The first checks that a switched-off module neither
 * registers nor gets a data folder. The second checks that the probe's messages and placeholder
 * are live and its config is reread on reload. After the probe is disabled, each of those is gone.
 */
package dev.torrivan.w.bundle;

import static dev.torrivan.w.kernel.HostLines.BUNDLE;
import static dev.torrivan.w.kernel.HostLines.notSaw;
import static dev.torrivan.w.kernel.HostLines.saw;
import static dev.torrivan.w.kernel.HostLines.sawLines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.torrivan.w.api.IncompatibleModuleException;
import dev.torrivan.w.api.PlaceholderService;
import dev.torrivan.w.api.WKernel;
import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.kernel.SharedHost;
import dev.torrivan.w.kernel.placeholder.Placeholders;
import dev.torrivan.w.kernel.text.Messages;

import java.nio.file.Files;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The bundle with modules.economy off, beside w-probe, a plug-in that registers with the kernel. */
class ModuleSwitchTest extends SharedHost {

    /** Registers itself as a module, with messages, a config and a placeholder. */
    public static class Probe extends JavaPlugin {

        /**
         * The default config values; size 3 applies until the file on disk says otherwise.
         */
        public record Settings(int size) {
        }

        @Override
        public void onEnable() {
            // The kernel comes from the server's services manager, so it must already be enabled;
            // plugin.yml's depend on w-kernel gives that order.
            WKernel kernel = getServer().getServicesManager().load(WKernel.class);
            try {
                // The probe declares it needs w-api ^0.1.0, which the module list echoes back; a
                // refusal is rethrown unchecked so the plug-in fails to enable.
                kernel.register(this, "^0.1.0");
            } catch (IncompatibleModuleException e) {
                throw new IllegalStateException(e);
            }
            // Reads the probe's language file from its own data folder, the en_us.properties that
            // start() writes.
            kernel.messages().load(this);
            kernel.config().open(this, "config.yml", new Settings(3));
            // Under this registration the placeholder is looked up as probe_hello and always
            // answers "hi".
            kernel.placeholders().register(this, "hello", (player, arg) -> "hi");
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Starts the bundle jar and the probe folder, after writing each path and content pair
        // into the directory.
        host = HostLines.bundle(dir, List.of(BUNDLE, dir.resolve("probe")),
                "plugins/w-kernel/config.yml", "modules:\n  economy: false\n",
                "probe/plugin.yml", """
                        name: w-probe
                        version: 1.0.0
                        main: dev.torrivan.w.bundle.ModuleSwitchTest$Probe
                        depend: [w-kernel]
                        """,
                "plugins/w-probe/lang/en_us.properties", "w-probe.hello=Hello from the probe\n");
    }

    @Test
    void aModuleSwitchedOffIsLeftOut() {
        List<String> out = host.run("/wplugins modules");
        sawLines(out, "[CONSOLE]  - w-claims 0.1.0 (needs w-api ^0.1.0)");
        notSaw(out, "w-economy");
        // A switched-off module also leaves no data folder behind.
        assertFalse(Files.exists(dir.resolve("plugins/w-kernel/economy")));
    }

    @Test
    void aPluginThatDisablesHasItsModuleMessagesConfigsAndPlaceholdersDropped() throws Exception {
        // The cast to the kernel's class exposes resolve, which the test calls directly.
        Placeholders placeholders = (Placeholders) Bukkit.getServer().getServicesManager().load(PlaceholderService.class);
        // A non-number for size makes the next reload report this file, which shows the probe's
        // config is reread.
        Files.writeString(dir.resolve("plugins/w-probe/config.yml"), "size: lots\n");
        sawLines(host.run("/wplugins modules"), "[CONSOLE]  - w-probe 1.0.0 (needs w-api ^0.1.0)");
        assertEquals("Hello from the probe", Messages.plain(Component.translatable("w-probe.hello")));
        assertEquals("hi", placeholders.resolve(null, "probe_hello"));
        saw(HostLines.run(host, "/wplugins reload", "Reloaded"), "w-probe/config.yml");

        host.run("disable w-probe");
        notSaw(host.run("/wplugins modules"), "w-probe");
        // Once its messages are dropped, the key is shown as-is.
        assertEquals("w-probe.hello", Messages.plain(Component.translatable("w-probe.hello")));
        assertNull(placeholders.resolve(null, "probe_hello"));
        // After disabling, reload no longer reads any probe file.
        notSaw(HostLines.run(host, "/wplugins reload", "Reloaded"), "w-probe");
    }
}
