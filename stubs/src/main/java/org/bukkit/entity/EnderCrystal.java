// Stand-in for Bukkit's org.bukkit.entity.EnderCrystal: only the members W calls.
package org.bukkit.entity;

public interface EnderCrystal extends Entity {
}
