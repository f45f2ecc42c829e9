// Stand-in for squaremap's xyz.jpenilla.squaremap.api.marker.Marker: only the rectangle W draws.
package xyz.jpenilla.squaremap.api.marker;

import xyz.jpenilla.squaremap.api.Point;

/** A rectangle between two corners; its options are not kept. */
public final class Marker {

    private final Point a;
    private final Point b;

    private Marker(Point a, Point b) {
        this.a = a;
        this.b = b;
    }

    public static Marker rectangle(Point a, Point b) {
        return new Marker(a, b);
    }

    public Point getPoint1() {
        return a;
    }

    public Point getPoint2() {
        return b;
    }

    public Marker markerOptions(MarkerOptions.Builder options) {
        return this;
    }
}
