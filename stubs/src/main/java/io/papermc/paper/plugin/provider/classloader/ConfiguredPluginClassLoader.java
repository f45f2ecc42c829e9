// Stand-in for Paper's io.papermc.paper.plugin.provider.classloader.ConfiguredPluginClassLoader: only the members W calls.
package io.papermc.paper.plugin.provider.classloader;

import io.papermc.paper.plugin.configuration.PluginMeta;

public interface ConfiguredPluginClassLoader {

    PluginMeta getConfiguration();
}
