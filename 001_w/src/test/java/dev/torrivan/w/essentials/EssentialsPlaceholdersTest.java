/*
 * Runs the bundle together with the PlaceholderAPI plugin in a temporary folder and checks that
 * each essentials placeholder tracks an op's state before and after homes, warps and toggles
 * change it.
 */
package dev.torrivan.w.essentials;

import static dev.torrivan.w.kernel.HostLines.BUNDLE;
import static dev.torrivan.w.kernel.HostLines.saw;

import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.standin.Host;
import dev.torrivan.w.standin.plugins.Standins;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The essentials placeholders, read through the PlaceholderAPI stand-in. */
class EssentialsPlaceholdersTest {

    /**
     * Seven placeholders in a fixed order, so the expected line lists homes, home limit, warps,
     * tptoggle, afk, vanished and nick values in that order.
     */
    static final String ALL = "%w_essentials_homes% %w_essentials_homes_max% %w_essentials_warps% "
            + "%w_essentials_tptoggle% %w_essentials_afk% %w_essentials_vanished% %w_essentials_nick%";

    @Test
    void placeholdersFollowThePlayersState(@TempDir Path dir) throws Exception {
        try (Host host = HostLines.bundle(dir, List.of(Standins.path("PlaceholderAPI"), BUNDLE))) {
            host.run("op Pia");
            saw(host.run("papi Pia " + ALL), "[Pia/papi] 0 3 0 true false false Pia");
            host.run("Pia: /sethome");
            host.run("Pia: /setwarp market");
            host.run("Pia: /tptoggle");
            host.run("Pia: /vanish");
            host.run("Pia: /nick <red>Pip");
            host.run("Pia: /afk");
            // The home and warp counts each rise to 1, /tptoggle turns true into false, and /nick
            // shows the name with its tags removed.
            saw(host.run("papi Pia " + ALL), "[Pia/papi] 1 3 1 false true true Pip");
        }
    }
}
