// Stand-in for BlueMap's world: only the members W calls.
package de.bluecolored.bluemap.api;

import java.util.Collection;
import java.util.List;

public final class BlueMapWorld {

    private final List<BlueMapMap> maps = List.of(new BlueMapMap());

    public Collection<BlueMapMap> getMaps() {
        return maps;
    }
}
