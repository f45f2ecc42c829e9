// Stand-in for Bukkit's org.bukkit.Particle: only the members W calls.
package org.bukkit;

public enum Particle {
    DUST;

    public static class DustOptions {
        private final Color color;

        /** The size is not kept. */
        public DustOptions(Color color, float size) {
            this.color = color;
        }

        public Color getColor() {
            return color;
        }
    }
}
