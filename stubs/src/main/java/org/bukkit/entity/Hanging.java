// Stand-in for Bukkit's org.bukkit.entity.Hanging: only the members W calls.
package org.bukkit.entity;

public interface Hanging extends Entity {
}
