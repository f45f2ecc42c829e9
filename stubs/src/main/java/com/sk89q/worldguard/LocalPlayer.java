// Stand-in for WorldGuard's com.sk89q.worldguard.LocalPlayer: a player as the region checks see it.
package com.sk89q.worldguard;

import java.util.UUID;

public record LocalPlayer(UUID getUniqueId) {
}
