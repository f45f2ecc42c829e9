// Stand-in for Paper's io.papermc.paper.plugin.configuration.PluginMeta: only the members W calls.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {

    String getName();

    String getVersion();
}
