// Stand-in for WorldEdit's com.sk89q.worldedit.world.World: a Bukkit world as WorldGuard keys it, by name.
package com.sk89q.worldedit.world;

public record World(String getName) {
}
