// Stand-in for Dynmap's org.dynmap.DynmapCommonAPI: only the members W calls.
package org.dynmap;

import org.dynmap.markers.MarkerAPI;

public interface DynmapCommonAPI {
    MarkerAPI getMarkerAPI();
}
