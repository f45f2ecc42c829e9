// Stand-in for Bukkit's org.bukkit.Color: only the members W calls.
package org.bukkit;

public final class Color {
    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb & 0xFFFFFF;
    }

    public static Color fromRGB(int rgb) {
        return new Color(rgb);
    }

    @Override
    public String toString() {
        return String.format("#%06X", rgb);
    }
}
