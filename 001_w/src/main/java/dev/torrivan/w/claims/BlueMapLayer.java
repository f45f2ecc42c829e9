/*
 * Keeps one toggleable claims marker set on every BlueMap map matched to the area list that
 * ClaimMaps hands it. It tracks BlueMap's API through BlueMap's enable and disable callbacks, and
 * until the API is enabled, show does nothing.
 */
package dev.torrivan.w.claims;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.ShapeMarker;
import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;

/// Draws claims on [BlueMap](https://bluecolored.de/bluemap/) once its API is enabled.
/// Markers skip the depth test, so a claim behind a hill stays visible.
final class BlueMapLayer implements ClaimMaps.Layer
{
	/**
	 * BlueMap's callbacks write this and show reads it, so volatile makes each read see the latest
	 * value.
	 */
	private volatile BlueMapAPI api;

	BlueMapLayer(Runnable redraw)
	{
		// BlueMap fires these on its own enable/disable, so we never hold a dead reference.
		BlueMapAPI.onEnable(api ->
		{
			this.api = api;
			// A draw is requested as soon as the API appears, because any show call made before
			// then returned early.
			redraw.run();
		});
		BlueMapAPI.onDisable(api -> this.api = null);
	}

	/// Sets the claims to exactly `areas`, each on the maps of the world it stands in.
	@Override
	public void show(List<ClaimMaps.Area> areas)
	{
		// Copied once, so a disable during this call cannot null it between the check and its
		// uses.
		var api = this.api;
		if(api == null)
		{
			return;
		}
		var byWorld = areas.stream().collect(Collectors.groupingBy(ClaimMaps.Area::world));
		var label = ClaimMaps.layerLabel();
		for (var world : Bukkit.getWorlds())
		{
			// A world with no claims gets an empty list, so its old markers are still cleared.
			var here = byWorld.getOrDefault(world.getUID(), List.of());
			api.getWorld(world).ifPresent(w ->
			{
				for (var map : w.getMaps())
				{
					// The set is created once per map, so a later change of label does not reach
					// an existing set.
					var set = map.getMarkerSets().computeIfAbsent(ClaimMaps.ID, key -> MarkerSet
						.builder()
						.label(label)
						.toggleable(true)
						.build()
					);
					var ids = here
						.stream()
						.map(ClaimMaps.Area::id)
						.collect(Collectors.toSet());
					// Iterates a copy because markers are removed from the live key set inside the
					// loop.
					for (var id : List.copyOf(set.getMarkers().keySet()))
					{
						if(!ids.contains(id))
						{
							set.remove(id);
						}
					}
					for (var area : here)
					{
						set.put(area.id(), marker(area, world.getSeaLevel()));
					}
				}
			});
		}
	}

	private static ShapeMarker marker(ClaimMaps.Area area, int y)
	{
		// c is 0xRRGGBB: for example 0x3FA9F5 splits into 63, 169 and 245; the outline is opaque
		// and the fill a quarter opaque.
		var c = area.color();
		return ShapeMarker
			.builder()
			.label(area.label())
			.detail(ClaimMaps.html(area.label()))
			.shape(Shape.createRect(area.west(), area.north(), area.east(), area.south()), y)
			.centerPosition()
			.depthTestEnabled(false)
			.lineWidth(2)
			.lineColor(new Color((c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff, 1.0f))
			.fillColor(new Color((c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff, 0.25f))
			.build();
	}

	@Override
	public String toString()
	{
		return "BlueMap";
	}
}
