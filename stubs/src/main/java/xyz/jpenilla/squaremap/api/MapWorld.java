// Stand-in for squaremap's xyz.jpenilla.squaremap.api.MapWorld: only the members W calls.
package xyz.jpenilla.squaremap.api;

public final class MapWorld {

    private final Registry layers = new Registry();

    public Registry layerRegistry() {
        return layers;
    }
}
