package dev.torrivan.w.claims;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.dynmap.DynmapCommonAPI;
import org.dynmap.DynmapCommonAPIListener;
import org.dynmap.markers.MarkerAPI;

/**
 * Drawn on dynmap, when it is running.
 *
 * <p>This class names Dynmap's classes, so it is only made where Dynmap is enabled, behind a guard for missing
 * classes.
 */
final class DynmapLayer extends DynmapCommonAPIListener implements ClaimMaps.Layer {

  private final Runnable redraw;

  /** The marker API, while Dynmap's API is enabled. */
  private volatile MarkerAPI markers;

  DynmapLayer(Runnable redraw) {
    this.redraw = redraw;
    // Dynmap calls apiEnabled once its API is up.
    register(this);
  }

  @Override
  public void apiEnabled(DynmapCommonAPI api) {
    markers = api.getMarkerAPI();
    // Draws at once, so claims appear without waiting for the next redraw.
    redraw.run();
  }

  @Override
  public void apiDisabled(DynmapCommonAPI api) {
    markers = null;
  }

  @Override
  public void show(List<ClaimMaps.Area> areas) {
    // Read once, so an apiDisabled in the middle can't null it under this draw.
    var api = markers;
    if (api == null) {
      return;
    }
    var set = api.getMarkerSet("w-claims");
    if (set == null) {
      // Not persistent, so Dynmap keeps no copy across restarts; each redraw rebuilds it.
      set = api.createMarkerSet("w-claims", ClaimMaps.layerLabel(), null, false);
      if (set == null) {
        // Dynmap could not make the set.
        return;
      }
    }
    var drawn = areas.stream().map(ClaimMaps.Area::id).collect(Collectors.toSet());
    // Copied because deleting markers changes the live set while looping.
    for (var area : Set.copyOf(set.getAreaMarkers())) {
      if (!drawn.contains(area.getMarkerID())) {
        area.deleteMarker();
      }
    }

    for (var area : areas) {
      var world = Bukkit.getWorld(area.world());
      // A world that isn't loaded is skipped; its marker stays as it was.
      if (world == null) {
        continue;
      }
      // Two corners: west/north and east/south.
      var x = new double[] {area.west(), area.east()};
      var z = new double[] {area.north(), area.south()};
      var marker = set.findAreaMarker(area.id());
      if (marker == null) {
        marker = set.createAreaMarker(area.id(), area.label(), false, world.getName(), x, z, false);
        if (marker == null) {
          continue;
        }
      } else {
        marker.setCornerLocations(x, z);
        marker.setLabel(area.label(), false);
      }
      // Line weight 2 at 0.9 opacity, and fill at 0.25 opacity, in the claim's color.
      marker.setLineStyle(2, 0.9, area.color());
      marker.setFillStyle(0.25, area.color());
    }
  }

  @Override
  public String toString() {
    return "Dynmap";
  }
}
