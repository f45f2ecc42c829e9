package dev.torrivan.w.doctor.support;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/** Masks player names and the host name in log text before it goes into a support bundle. */
final class RedactionService {

    /**
     * Player names match as whole names only, ignoring case, so "Al" leaves "Alex" alone. The host
     * name is masked wherever it appears.
     */
    String redact(String text, Set<String> players, String localHost) {
        List<String> names = players.stream().filter(n -> !n.isBlank()).map(Pattern::quote).toList();
        if (!names.isEmpty()) {
            text = Pattern.compile("(?<![A-Za-z0-9_])(?:" + String.join("|", names) + ")(?![A-Za-z0-9_])",
                    Pattern.CASE_INSENSITIVE).matcher(text).replaceAll("<player>");
        }
        if (localHost != null && !localHost.isBlank()) {
            text = Pattern.compile(Pattern.quote(localHost), Pattern.CASE_INSENSITIVE)
                    .matcher(text).replaceAll("<host>");
        }
        return text;
    }
}
