// Stand-in for squaremap's xyz.jpenilla.squaremap.api.SimpleLayerProvider: only the members W calls.
package xyz.jpenilla.squaremap.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import xyz.jpenilla.squaremap.api.marker.Marker;

/**
 * Only the label and markers are kept here, while squaremap's layer also holds priority, z-index
 * and visibility settings.
 */
public final class SimpleLayerProvider {

    private final String label;
    private final Map<Key, Marker> markers = new ConcurrentHashMap<>();

    private SimpleLayerProvider(String label) {
        this.label = label;
    }

    public static Builder builder(String label) {
        return new Builder(label);
    }

    public String getLabel() {
        return label;
    }

    public Map<Key, Marker> registeredMarkers() {
        return markers;
    }

    public void addMarker(Key key, Marker marker) {
        markers.put(key, marker);
    }

    public void removeMarker(Key key) {
        markers.remove(key);
    }

    public static final class Builder {
        private final String label;

        private Builder(String label) {
            this.label = label;
        }

        /** Whether the layer can be hidden on the web map; not kept. */
        public Builder showControls(boolean show) {
            return this;
        }

        public SimpleLayerProvider build() {
            return new SimpleLayerProvider(label);
        }
    }
}
