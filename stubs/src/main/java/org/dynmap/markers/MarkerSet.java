// Stand-in for Dynmap's org.dynmap.markers.MarkerSet: only the members W calls.
package org.dynmap.markers;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class MarkerSet {

    private final String label;
    private final Map<String, AreaMarker> areas = new ConcurrentHashMap<>();

    MarkerSet(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public Set<AreaMarker> getAreaMarkers() {
        return Set.copyOf(areas.values());
    }

    public AreaMarker findAreaMarker(String id) {
        return areas.get(id);
    }

    /** A new area marker, or null when the id is taken; markup and persistence are not kept. */
    public AreaMarker createAreaMarker(String id, String label, boolean markup, String world,
                                       double[] x, double[] z, boolean persistent) {
        var marker = new AreaMarker(id, world, areas);
        marker.setLabel(label, markup);
        marker.setCornerLocations(x, z);
        return areas.putIfAbsent(id, marker) == null ? marker : null;
    }
}
