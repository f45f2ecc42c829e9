/*
 * Runs the rules module as its own plugin: onEnable fetches the shared WKernel from the services
 * manager and passes it to RulesModule.enable, turning the plugin off if enable fails, and
 * onDisable hands shutdown to the module.
 */
package dev.torrivan.w.rules;

import dev.torrivan.w.api.ConfigService;
import dev.torrivan.w.api.WKernel;

import org.bukkit.plugin.java.JavaPlugin;

/** Standalone host: loads the shared {@link WKernel} and delegates lifecycle and config accessors to {@link RulesModule}. */
public class WRulesPlugin extends JavaPlugin {

    private final RulesModule module = new RulesModule();

    @Override
    public void onEnable() {
        WKernel kernel = getServer().getServicesManager().load(WKernel.class);
        // disablePlugin calls onDisable, so module.disable runs even after a failed enable, with
        // its null check covering the unbuilt parts.
        if (!module.enable(this, kernel)) {
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        module.disable();
    }

    /**
     * These forward to the module and return null until enable has built the parts.
     */
    ConfigService.Config<RulesConfig> config() {
        return module.config();
    }

    Pvp pvp() {
        return module.pvp();
    }

    RulesCommands commands() {
        return module.commands();
    }
}
