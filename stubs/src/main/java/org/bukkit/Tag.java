// Stand-in for Bukkit's org.bukkit.Tag: only the members W calls.
package org.bukkit;

public interface Tag<T> {
    /**
     * Each tag holds only the one material named here, unlike Bukkit's tags, which hold every
     * variant.
     */
    Tag<Material> PRESSURE_PLATES = Material.OAK_PRESSURE_PLATE::equals;
    Tag<Material> DOORS = Material.OAK_DOOR::equals;
    Tag<Material> TRAPDOORS = Material.OAK_TRAPDOOR::equals;
    Tag<Material> FENCE_GATES = Material.OAK_FENCE_GATE::equals;
    Tag<Material> BUTTONS = Material.OAK_BUTTON::equals;
    Tag<Material> BEDS = Material.RED_BED::equals;

    boolean isTagged(T item);
}
