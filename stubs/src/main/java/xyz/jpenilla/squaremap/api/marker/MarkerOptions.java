// Stand-in for squaremap's xyz.jpenilla.squaremap.api.marker.MarkerOptions: only the builder W calls; nothing is kept.
package xyz.jpenilla.squaremap.api.marker;

import java.awt.Color;

public final class MarkerOptions {

    private MarkerOptions() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The setters here drop their values, unlike squaremap's builder, which keeps them.
     */
    public static final class Builder {

        public Builder strokeColor(Color color) {
            return this;
        }

        public Builder strokeWeight(int weight) {
            return this;
        }

        public Builder fillColor(Color color) {
            return this;
        }

        public Builder fillOpacity(double opacity) {
            return this;
        }

        public Builder hoverTooltip(String html) {
            return this;
        }
    }
}
