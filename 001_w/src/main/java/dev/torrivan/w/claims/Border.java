/*
 * Shows a player one region's outline, plus any nested regions, as dust particles sent only to
 * that player and repainted every PERIOD ticks by a task on the player's own scheduler. showing
 * maps each player to the token of their newest border. A task that finds a different token stops
 * itself, so a new show replaces the old border and hide ends it. points picks the edge blocks
 * that lie near the player.
 */
package dev.torrivan.w.claims;

import dev.torrivan.w.api.RegionService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/// Draws a region's border around the player — and, beneath it, anything nested inside — as
/// short-lived particles sent to that one player alone.
///
/// Nothing is written to the world, and each border is driven by the player's own entity
/// scheduler rather than a global tick.
final class Border
{
	/// Amber, for land a player owns.
	static final Color MINE = Color.fromRGB(0xFFC83D);

	/// Red, for everyone else's.
	static final Color OTHERS = Color.fromRGB(0xE8483B);

	/// Magenta, for land that overlaps a claim somebody already owns.
	static final Color CONFLICT = Color.fromRGB(0xFF00FF);

	/// Near-white: a subclaim, drawn alongside whatever its parent shows.
	static final Color SUBCLAIM = Color.fromRGB(0xF2F2F2);

	/**
	 * Half-width, in blocks, of the square around the player inside which border points are drawn.
	 */
	static final int RADIUS = 24;

	/**
	 * 20 runs, 10 ticks apart: after the 1-tick start delay the last draw lands at tick 191, about
	 * 9.5 seconds at 20 ticks per second.
	 */
	private static final int RUNS = 20;
	private static final long PERIOD = 10L;

	private final Plugin plugin;
	private final Map<UUID, Object> showing = new ConcurrentHashMap<>();

	Border(Plugin plugin)
	{
		this.plugin = plugin;
	}

	/// Draws `region`'s border for `player` in `color`, for [#RUNS] runs [#PERIOD] ticks apart,
	/// until they leave the game or are given another.
	void show(Player player, RegionService.Region region, Color color)
	{
		show(
			player,
			region,
			color,
			List.of()
		);
	}

	/// [#show] with `nested` — the regions drawn, in [#SUBCLAIM], a little below the parent's
	/// border rather than instead of it.
	void show(Player player, RegionService.Region region, Color color, List<RegionService.Region> nested)
	{
		var id = player.getUniqueId();
		// A fresh object compared by identity, so each call can tell its own entry from a later
		// one.
		var current = new Object();
		showing.put(id, current);
		var dust = new Particle.DustOptions(color, 1.5f);
		var white = new Particle.DustOptions(SUBCLAIM, 1.0f);
		// One-element array because the lambda needs a mutable counter; runs still count while the
		// player is in another world.
		var runs = new int[] {0};

		player.getScheduler().runAtFixedRate(
			plugin,
			t ->
			{
				// Superseded by another border, out of runs, or offline: stop quietly.
				if(showing.get(id) != current || ++runs[0] > RUNS || !player.isOnline())
				{
					t.cancel();
					// The two-argument remove deletes only this task's token, so a newer border's
					// entry stays in place.
					showing.remove(id, current);
					return;
				}
				Location at = player.getLocation();
				if(!at.getWorld().getUID().equals(region.world()))
				{
					return;
				}

				// The region's own border, just above the player's feet.
				var y = at.getY() + 1.2;
				for (var p : points(region, at.getX(), at.getZ(), RADIUS))
				{
					player.spawnParticle(Particle.DUST, p[0], y, p[1], 1, 0, 0, 0, 0, dust);
				}

				// And the nested regions, a little lower.
				for (var sub : nested)
				{
					for (var p : points(sub, at.getX(), at.getZ(), RADIUS))
					{
						player.spawnParticle(Particle.DUST, p[0], y - 0.4, p[1], 1, 0, 0, 0, 0, white);
					}
				}
			},
			null,
			1L,
			PERIOD
		);
	}

	/// Stops `player`'s border now.
	void hide(UUID player)
	{
		showing.remove(player);
	}

	/// The points of one region's border that lie within `radius` of (`x`, `z`), one block
	/// apart.
	static List<double[]> points(RegionService.Region r, double x, double z, int radius)
	{
		var points = new ArrayList<double[]>();
		// Region bounds are inclusive blocks; a border runs round the outside of them.
		double west = r.minX();
		// A region spanning 0..9 gives west 0 and east 10, so the line sits on the outer faces of
		// the blocks.
		double east = r.maxX() + 1;
		double north = r.minZ();
		double south = r.maxZ() + 1;

		// For a player at x 5 with radius 24, i runs from max(0, -19) = 0 to min(10, 29) = 10,
		// giving 11 points per horizontal edge, each kept only if that edge is within 24 on z.
		for (var i = (int) Math.max(west, Math.floor(x) - radius); i <= Math.min(east, Math.floor(x) + radius); i++)
		{
			if(Math.abs(north - z) <= radius)
			{
				points.add(new double[] {i, north});
			}
			if(Math.abs(south - z) <= radius)
			{
				points.add(new double[] {i, south});
			}
		}
		// Starts at north + 1 and ends at south - 1 so the corners added by the loop above are not
		// repeated.
		for (var i = (int) Math.max(north + 1, Math.floor(z) - radius); i <= Math.min(south - 1, Math.floor(z) + radius); i++)
		{
			if(Math.abs(west - x) <= radius)
			{
				points.add(new double[] {west, i});
			}
			if(Math.abs(east - x) <= radius)
			{
				points.add(new double[] {east, i});
			}
		}
		return points;
	}
}
