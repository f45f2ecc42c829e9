// Stand-in for Bukkit's org.bukkit.entity.Vehicle: only the members W calls.
package org.bukkit.entity;

public interface Vehicle extends Entity {
}
