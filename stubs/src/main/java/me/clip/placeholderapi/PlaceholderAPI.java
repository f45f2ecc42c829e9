// Stand-in for PlaceholderAPI's me.clip.placeholderapi.PlaceholderAPI: only setPlaceholders, for the host and the tests.
package me.clip.placeholderapi;

import dev.torrivan.w.standin.plugins.PlaceholderApiStandin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {

    /** {@code %identifier_params%}: the identifier ends at the first underscore. */
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

    private PlaceholderAPI() {
    }

    /** Replaces each placeholder a registered expansion answers; the others stay as written. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        var papi = PlaceholderApiStandin.running();
        if (papi == null || text == null) return text;
        return PLACEHOLDER.matcher(text).replaceAll(m -> {
            var expansion = papi.expansions().get(m.group(1));
            var value = expansion == null ? null : expansion.onRequest(player, m.group(2));
            return Matcher.quoteReplacement(value == null ? m.group() : value);
        });
    }
}
