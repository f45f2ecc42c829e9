// Stand-in for BlueMap's map: only the members W calls.
package de.bluecolored.bluemap.api;

import de.bluecolored.bluemap.api.markers.MarkerSet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BlueMapMap {

    private final Map<String, MarkerSet> markerSets = new ConcurrentHashMap<>();

    public Map<String, MarkerSet> getMarkerSets() {
        return markerSets;
    }
}
