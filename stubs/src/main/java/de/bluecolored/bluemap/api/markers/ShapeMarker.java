// Stand-in for BlueMap's de.bluecolored.bluemap.api.markers.ShapeMarker: only the members W calls.
package de.bluecolored.bluemap.api.markers;

import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

/** A flat shape at one height; only its label and shape are kept, the styling is not. */
public final class ShapeMarker {

    private String label;
    private Shape shape;

    public static Builder builder() {
        return new Builder();
    }

    public String getLabel() {
        return label;
    }

    public Shape getShape() {
        return shape;
    }

    public static final class Builder {
        private final ShapeMarker marker = new ShapeMarker();

        public Builder label(String label) {
            marker.label = label;
            return this;
        }

        public Builder shape(Shape shape, float y) {
            marker.shape = shape;
            return this;
        }

        public Builder detail(String html) {
            return this;
        }

        public Builder centerPosition() {
            return this;
        }

        public Builder depthTestEnabled(boolean enabled) {
            return this;
        }

        public Builder lineWidth(int width) {
            return this;
        }

        public Builder lineColor(Color color) {
            return this;
        }

        public Builder fillColor(Color color) {
            return this;
        }

        public ShapeMarker build() {
            // Hands back the builder's single marker, so later setter calls still change it;
            // BlueMap builds a fresh marker on each build.
            return marker;
        }
    }
}
