package dev.torrivan.w.doctor.support;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/** Masks player names and the host name in log text before it goes into a support bundle. */
final class RedactionService {

    /**
     * Player names and the host name match as whole names only, ignoring case, so "Al" leaves
     * "Alex" alone and the host "vm" leaves "JVM" alone.
     */
    String redact(String text, Set<String> players, String localHost) {
        List<String> names = players.stream().filter(n -> !n.isBlank()).map(Pattern::quote).toList();
        if (!names.isEmpty()) {
            text = wholeNames(names).matcher(text).replaceAll("<player>");
        }
        if (localHost != null && !localHost.isBlank()) {
            text = wholeNames(List.of(Pattern.quote(localHost))).matcher(text).replaceAll("<host>");
        }
        return text;
    }

    /** Any of the quoted names, not inside a longer word. */
    private static Pattern wholeNames(List<String> quoted) {
        return Pattern.compile("(?<![A-Za-z0-9_])(?:" + String.join("|", quoted) + ")(?![A-Za-z0-9_])",
                Pattern.CASE_INSENSITIVE);
    }
}
