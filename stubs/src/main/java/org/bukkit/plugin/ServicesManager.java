// Stand-in for Bukkit's org.bukkit.plugin.ServicesManager: only the members W calls.
package org.bukkit.plugin;

public interface ServicesManager {

    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    void unregister(Class<?> service, Object provider);

    void unregisterAll(Plugin plugin);

    <T> T load(Class<T> service);
}
