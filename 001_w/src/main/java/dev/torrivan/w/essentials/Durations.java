package dev.torrivan.w.essentials;

import java.util.Locale;
import java.util.OptionalLong;
import java.util.regex.Pattern;

/**
 * Durations as staff type them and players read them: whole numbers with a unit, s, m, h, d or w,
 * run together in one word, such as 10m, 1h30m or 7d. A bare number is seconds.
 */
final class Durations {

    /** One or more number-unit pairs, or a bare number. */
    private static final Pattern DURATION = Pattern.compile("(\\d+[smhdw])+|\\d+");
    private static final Pattern PART = Pattern.compile("(\\d+)([smhdw]?)");

    /**
     * A hundred years. Longer durations are refused, so callers can turn seconds into
     * milliseconds and add them to the clock without overflowing.
     */
    static final long MAX_SECONDS = 100L * 365 * 86_400;

    /** The units format writes, largest first, with their length in seconds. */
    private static final String[] UNITS = {"d", "h", "m", "s"};
    private static final long[] SECONDS = {86_400, 3_600, 60, 1};

    private Durations() {}

    /**
     * The seconds a duration stands for, such as 600 for 10m and 0 for 0; empty for anything that
     * is not a duration (such as "" or a word) or is longer than {@link #MAX_SECONDS}. Units
     * ignore case. Never negative.
     */
    static OptionalLong parseSeconds(String text) {
        String t = text.trim().toLowerCase(Locale.ROOT);
        if (!DURATION.matcher(t).matches()) return OptionalLong.empty();
        long total = 0;
        var part = PART.matcher(t);
        try {
            while (part.find()) {
                long unit = switch (part.group(2)) {
                    case "m" -> 60;
                    case "h" -> 3_600;
                    case "d" -> 86_400;
                    case "w" -> 604_800;
                    default -> 1;
                };
                total = Math.addExact(total, Math.multiplyExact(Long.parseLong(part.group(1)), unit));
            }
        } catch (ArithmeticException | NumberFormatException e) {
            // More digits than a long holds.
            return OptionalLong.empty();
        }
        return total > MAX_SECONDS ? OptionalLong.empty() : OptionalLong.of(total);
    }

    /**
     * Seconds as one word that parseSeconds reads back: 3600 gives 1h, 5400 gives 1h30m and 90061
     * gives 1d1h1m1s. Zero and below give 0s.
     */
    static String format(long seconds) {
        var out = new StringBuilder();
        long left = Math.max(0, seconds);
        for (int i = 0; i < UNITS.length; i++) {
            if (left >= SECONDS[i]) {
                out.append(left / SECONDS[i]).append(UNITS[i]);
                left %= SECONDS[i];
            }
        }
        return out.isEmpty() ? "0s" : out.toString();
    }
}
