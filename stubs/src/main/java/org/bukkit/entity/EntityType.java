// Stand-in for Bukkit's org.bukkit.entity.EntityType: only the members W calls.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ENDERMAN, ENDER_DRAGON, HUSK, RAVAGER, SILVERFISH, VILLAGER, VINDICATOR, WITHER, WITHER_SKULL,
    ZOMBIE, ZOMBIE_VILLAGER, ARROW, SPLASH_POTION, ENDER_PEARL, AREA_EFFECT_CLOUD, WOLF
}
