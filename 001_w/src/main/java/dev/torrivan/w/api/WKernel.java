/*
 * Central entry point that registers a module against an API version range and reports the API
 * version. It hands out the shared scheduler, storage, config, messages, journal, placeholders and
 * sounds. sounds defaults to the silent NONE service, and the named register overload throws
 * unless overridden.
 */
package dev.torrivan.w.api;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public interface WKernel {
    void register(Plugin module, String apiRange) throws IncompatibleModuleException;

    default void register(String moduleId, String version, String apiRange) throws IncompatibleModuleException {
        throw new UnsupportedOperationException("This WKernel does not support named module registration");
    }

    SemVer apiVersion();

    WScheduler scheduler();

    WStorage storage();

    ConfigService config();

    MessageService messages();

    JournalService journal();

    PlaceholderService placeholders();

    default SoundService sounds() {
        return SoundService.NONE;
    }

    void assertOffTickThread(String label);

    void assertOwns(Location location, String action);
}
