// Stand-in for Bukkit's org.bukkit.inventory.meta.ItemMeta: only the members W calls.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta {
    Component displayName();
    void displayName(Component name);
    List<Component> lore();
    void lore(List<? extends Component> lore);
    PersistentDataContainer getPersistentDataContainer();
}
