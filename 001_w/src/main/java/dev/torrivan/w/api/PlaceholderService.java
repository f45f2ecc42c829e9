/*
 * Registers named placeholders whose values are computed per viewer from a params string. The
 * module-name overload ignores the name and delegates.
 */
package dev.torrivan.w.api;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

public interface PlaceholderService {
    void register(Plugin owner, String key, Placeholder placeholder);

    default void register(Plugin owner, String moduleName, String key, Placeholder placeholder) {
        register(owner, key, placeholder);
    }

    @FunctionalInterface
    interface Placeholder {
        String value(OfflinePlayer viewer, String params);
    }
}
