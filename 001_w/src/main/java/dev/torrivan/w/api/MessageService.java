/*
 * Loads a plugin's messages. The module-name overload ignores the name by default.
 */
package dev.torrivan.w.api;

import org.bukkit.plugin.Plugin;

public interface MessageService {
    void load(Plugin owner);

    default void load(Plugin owner, String moduleName) {
        load(owner);
    }
}
