/*
 * Drives /wplugins setup on a freshly created bundle in two ordered steps that share one host. The
 * first step sees the "New server?" hint, picks a preset through dialog clicks and confirms it.
 * The second applies a preset by name, then answers keep. The order annotations matter because
 * keep ends the hint that step one expects. Each result is checked in the files under
 * plugins/w-kernel and, for the wizard, in the journal.
 */
package dev.torrivan.w.bundle;

import static dev.torrivan.w.kernel.HostLines.notSaw;
import static dev.torrivan.w.kernel.HostLines.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrivan.w.api.JournalService;
import dev.torrivan.w.api.WKernel;
import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.kernel.SharedHost;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** /wplugins setup on a new server: first the wizard while setup is open, then by name and keep. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SetupTest extends SharedHost {

    @BeforeAll
    static void start() throws Exception {
        host = HostLines.bundle(dir);
    }

    /**
     * Paths are relative to the kernel's data folder.
     */
    static String read(String file) throws Exception {
        return Files.readString(dir.resolve("plugins/w-kernel").resolve(file));
    }

    /** What Ops is shown on joining again, hints included. */
    static List<String> rejoin() {
        // Quitting first makes the join a fresh one, so any join hints are shown again.
        host.run("quit Ops");
        List<String> joined = new ArrayList<>(host.run("join Ops"));
        // The hint arrives after the join, so the output of a 2.5-second wait is collected as
        // well.
        joined.addAll(host.run("wait 2.5"));
        return joined;
    }

    @Test
    @Order(1)
    void theWizardHintsListsAndAppliesAPresetToEveryModule() throws Exception {
        // Run from the console, setup lists the presets as text lines instead of a dialog.
        saw(host.run("/wplugins setup"), "[CONSOLE]  - lifesteal Kills steal hearts; lose them all and you are out.");
        // The player is made an operator first, since the hint is checked only after this.
        host.run("op Ops");
        saw(rejoin(), "[Ops] WPlugins » New server? Pick a starting preset or type /wplugins setup.");

        saw(host.run("Ops: /wplugins setup"), "[Ops] button 3: Lifesteal");
        // Choosing a preset shows a summary of what it sets, not the change itself.
        List<String> confirm = host.run("click Ops 3");
        saw(confirm, "[Ops] Rules: the lifesteal preset.");
        saw(confirm, "[Ops] Starting claim blocks: 150.");
        saw(confirm, "[Ops] Homes per player: 2.");
        // Button 1 of the summary applies the preset; the run waits for the "Applied" line.
        saw(HostLines.run(host, "click Ops 1", "Applied"), "[Ops] WPlugins » Applied the Lifesteal preset.");

        // setup-done.txt records the chosen preset by name.
        assertEquals("lifesteal", read("setup-done.txt").trim());
        // One preset writes into the config of each module: rules, claims and essentials.
        assertTrue(read("rules/config.yml").contains("min-hearts: 0"));
        assertTrue(read("claims/config.yml").contains("starting-blocks: 150"));
        assertTrue(read("essentials/config.yml").contains("default-max: 2"));
        JournalService journal = Bukkit.getServer().getServicesManager().load(WKernel.class).journal();
        // The journal is read asynchronously, so the test blocks on its result.
        assertTrue(journal.recent("kernel.setup", null, 10).get().stream()
                .anyMatch(e -> e.event().type().equals("kernel.setup")));
    }

    @Test
    @Order(2)
    void setupByNameAppliesAtOnceAndKeepEndsTheHint() throws Exception {
        // Naming a preset skips the dialog and the confirmation.
        saw(HostLines.run(host, "/wplugins setup economy-smp", "Applied"),
                "[CONSOLE] WPlugins » Applied the Economy SMP preset.");
        assertTrue(read("economy/config.yml").contains("starting-balance: \"500\""));
        saw(HostLines.run(host, "/wplugins setup keep", "kept"),
                "[CONSOLE] WPlugins » Your settings are kept. Run /wplugins setup to pick a preset later.");
        // Keep is recorded in the same file and ends the join hint.
        assertEquals("keep", read("setup-done.txt").trim());
        notSaw(rejoin(), "New server?");
    }
}
