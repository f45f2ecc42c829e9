// Stand-in for Bukkit's org.bukkit.entity.FallingBlock: only the members W calls.
package org.bukkit.entity;

public interface FallingBlock extends Entity {
}
