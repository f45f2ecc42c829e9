// Stand-in for Bukkit's org.bukkit.plugin.Plugin: only the members W calls.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Server;

public interface Plugin {

    String getName();

    File getDataFolder();

    Logger getLogger();

    PluginMeta getPluginMeta();

    Server getServer();

    void onEnable();

    void onDisable();
}
