package dev.torrivan.w.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A semantic version, {@code major.minor.patch}.
 */
public record SemVer(int major, int minor, int patch) implements Comparable<SemVer> {

    private static final Pattern FORM = Pattern.compile("(\\d{1,9})\\.(\\d{1,9})\\.(\\d{1,9})");

    /** Parses {@code x.y.z}; anything else throws IllegalArgumentException. */
    public static SemVer parse(String text) {
        Matcher m = FORM.matcher(text.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("\"" + text + "\" is not a version like 0.1.0");
        }
        return new SemVer(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
    }

    /**
     * Whether this version is in a caret range, {@code ^x.y.z}: at least x.y.z and below the next
     * release of its first non-zero part, so ^1.2.3 takes 1.x from 1.2.3, ^0.2.3 takes 0.2.x from
     * 0.2.3 and ^0.0.3 takes 0.0.3 only. Any other form throws IllegalArgumentException.
     */
    public boolean satisfies(String range) {
        String r = range.trim();
        if (!r.startsWith("^")) {
            throw new IllegalArgumentException("\"" + range + "\" is not a range like ^0.1.0");
        }
        SemVer min = parse(r.substring(1));
        SemVer below = min.major > 0 ? new SemVer(min.major + 1, 0, 0)
                : min.minor > 0 ? new SemVer(0, min.minor + 1, 0)
                : new SemVer(0, 0, min.patch + 1);
        return compareTo(min) >= 0 && compareTo(below) < 0;
    }

    @Override
    public int compareTo(SemVer other) {
        int c = Integer.compare(major, other.major);
        if (c == 0) {
            c = Integer.compare(minor, other.minor);
        }
        return c != 0 ? c : Integer.compare(patch, other.patch);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
