// Stand-in for BlueMap's de.bluecolored.bluemap.api.markers.MarkerSet: only the members W calls.
package de.bluecolored.bluemap.api.markers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MarkerSet {

    private final String label;
    /**
     * Holds only shape markers; BlueMap's marker set takes any marker type.
     */
    private final Map<String, ShapeMarker> markers = new ConcurrentHashMap<>();

    private MarkerSet(String label) {
        this.label = label;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getLabel() {
        return label;
    }

    public Map<String, ShapeMarker> getMarkers() {
        return markers;
    }

    public void put(String id, ShapeMarker marker) {
        markers.put(id, marker);
    }

    public void remove(String id) {
        markers.remove(id);
    }

    public static final class Builder {
        private String label;

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        /** Whether the set can be hidden on the web map; not kept. */
        public Builder toggleable(boolean toggleable) {
            return this;
        }

        public MarkerSet build() {
            return new MarkerSet(label);
        }
    }
}
