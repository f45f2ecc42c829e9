// Part of the stand-in Paper server used by the example host and the tests.
package dev.torrivan.w.standin;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.inventory.meta.ItemMeta;

/** An item's name, lore and persistent data; ItemStack hands out copies. */
public final class StandinItemMeta implements ItemMeta {

    private Component displayName;
    private List<Component> lore;
    private final StandinDataContainer data = new StandinDataContainer();

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component name) {
        displayName = name;
    }

    @Override
    public List<Component> lore() {
        return lore;
    }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null ? null : List.copyOf(lore);
    }

    @Override
    public StandinDataContainer getPersistentDataContainer() {
        return data;
    }

    public boolean isEmpty() {
        return displayName == null && lore == null && data.values().isEmpty();
    }

    public StandinItemMeta copy() {
        StandinItemMeta copy = new StandinItemMeta();
        copy.displayName = displayName;
        copy.lore = lore;
        copy.data.values().putAll(data.values());
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        // Equality looks only at the name, lore and persistent data, while Paper's item meta also
        // compares enchantments, flags and its other properties.
        return o instanceof StandinItemMeta m && java.util.Objects.equals(displayName, m.displayName)
                && java.util.Objects.equals(lore, m.lore) && data.values().equals(m.data.values());
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(displayName, lore, data.values());
    }
}
