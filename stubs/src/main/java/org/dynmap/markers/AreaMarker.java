// Stand-in for Dynmap's org.dynmap.markers.AreaMarker: only the members W calls; the styling is not kept.
package org.dynmap.markers;

import java.util.Map;

public final class AreaMarker {

    private final String id;
    private final String world;
    private final Map<String, AreaMarker> set;
    private volatile String label;
    private volatile double[] x;
    private volatile double[] z;

    AreaMarker(String id, String world, Map<String, AreaMarker> set) {
        this.id = id;
        this.world = world;
        this.set = set;
    }

    public String getMarkerID() {
        return id;
    }

    public String getWorld() {
        return world;
    }

    public String getLabel() {
        return label;
    }

    public double[] getCornerX() {
        return x;
    }

    public double[] getCornerZ() {
        return z;
    }

    public void deleteMarker() {
        set.remove(id, this);
    }

    public void setCornerLocations(double[] x, double[] z) {
        this.x = x.clone();
        this.z = z.clone();
    }

    /**
     * The markup flag is ignored here, whereas Dynmap uses it to treat the label as HTML.
     */
    public void setLabel(String label, boolean markup) {
        this.label = label;
    }

    public void setLineStyle(int weight, double opacity, int color) {
    }

    public void setFillStyle(double opacity, int color) {
    }
}
