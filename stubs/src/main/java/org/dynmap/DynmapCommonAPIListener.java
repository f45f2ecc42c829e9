// Stand-in for Dynmap's org.dynmap.DynmapCommonAPIListener: only the members W calls or overrides.
package org.dynmap;

import dev.torrivan.w.standin.plugins.DynmapStandin;

public abstract class DynmapCommonAPIListener {

    public abstract void apiEnabled(DynmapCommonAPI api);

    public abstract void apiDisabled(DynmapCommonAPI api);

    /** Tells {@code listener} of each enable and disable of Dynmap's API, and at once if it is enabled now. */
    public static void register(DynmapCommonAPIListener listener) {
        DynmapStandin.running().listen(listener);
    }
}
