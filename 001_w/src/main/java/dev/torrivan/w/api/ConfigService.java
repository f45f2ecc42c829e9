/*
 * Opens a typed config whose values live in a record, given the owning plugin, a file and record
 * defaults. The four-argument open drops the module name and delegates to the three-argument one.
 */
package dev.torrivan.w.api;

import java.io.IOException;

import org.bukkit.plugin.Plugin;

public interface ConfigService {
    interface Config<R extends Record> {
        R get();

        /**
         * An implementation that cannot persist changes inherits this default, which always
         * throws.
         */
        default void saveAndReload(R updated) throws IOException {
            throw new UnsupportedOperationException("saveAndReload is not supported by this config implementation");
        }
    }

    <R extends Record> Config<R> open(Plugin owner, String file, R defaults);

    default <R extends Record> Config<R> open(Plugin owner, String moduleName, String file, R defaults) {
        return open(owner, file, defaults);
    }
}
