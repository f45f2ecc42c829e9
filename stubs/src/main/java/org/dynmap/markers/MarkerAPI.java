// Stand-in for Dynmap's org.dynmap.markers.MarkerAPI: only the members W calls.
package org.dynmap.markers;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class MarkerAPI {

    private final Map<String, MarkerSet> sets = new ConcurrentHashMap<>();

    public MarkerSet getMarkerSet(String id) {
        return sets.get(id);
    }

    /** A new set, or null when the id is taken; icons and persistence are not kept. */
    public MarkerSet createMarkerSet(String id, String label, Set<?> icons, boolean persistent) {
        var set = new MarkerSet(label);
        return sets.putIfAbsent(id, set) == null ? set : null;
    }
}
