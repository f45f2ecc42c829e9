// Stand-in for squaremap's xyz.jpenilla.squaremap.api.Point: only the members W calls.
package xyz.jpenilla.squaremap.api;

public record Point(double x, double z) {

    public static Point of(double x, double z) {
        return new Point(x, z);
    }
}
