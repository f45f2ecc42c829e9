// Stand-in for Bukkit's org.bukkit.plugin.java.JavaPlugin: only the members W calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import dev.torrivan.w.standin.StandinPlugins;
import dev.torrivan.w.standin.StandinServer;
import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/** Made by the stand-in server, which hands the new plug-in its setup while it is built. */
public abstract class JavaPlugin implements Plugin {

    private final StandinPlugins.Setup setup = StandinPlugins.setup();

    @Override
    public String getName() {
        return setup.meta().getName();
    }

    @Override
    public PluginMeta getPluginMeta() {
        return setup.meta();
    }

    @Override
    public File getDataFolder() {
        return setup.dataFolder();
    }

    @Override
    public Logger getLogger() {
        return setup.logger();
    }

    @Override
    public Server getServer() {
        return setup.server();
    }

    public LifecycleEventManager<Plugin> getLifecycleManager() {
        return setup.server().commands().lifecycle(this);
    }

    /** A file from this plug-in's own jar or classes, or null. */
    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
