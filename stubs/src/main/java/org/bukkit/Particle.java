// Stand-in for Bukkit's org.bukkit.Particle: only the members W calls.
package org.bukkit;

public enum Particle {
    DUST;

    public static class DustOptions {
        /** Particles are not shown by the stand-in, so the options are not kept. */
        public DustOptions(Color color, float size) {
        }
    }
}
