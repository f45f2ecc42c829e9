package dev.torrivan.w.economy;

import dev.torrivan.w.api.ConfigService;
import dev.torrivan.w.api.WKernel;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Entrypoint of the economy module — adapts {@link EconomyModule} to {@link JavaPlugin}.
 *
 * <p>Hands the module the {@code exports} subdirectory of the plugin's data folder.
 */
public class WEconomyPlugin extends JavaPlugin {

    private final EconomyModule module = new EconomyModule();

    @Override
    public void onEnable() {
        // ServicesManager.load returns null when no WKernel provider is registered, and that null
        // reaches enable unchanged.
        final WKernel kernel = getServer().getServicesManager().load(WKernel.class);
        // A false result disables the plugin rather than leaving it enabled without a working
        // module.
        if (!module.enable(this, kernel, getDataFolder().toPath().resolve("exports"))) {
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        module.disable(this);
    }

    Ledger ledger() {
        return module.ledger();
    }

    ConfigService.Config<EconomyConfig> config() {
        return module.config();
    }

    EconomyCommands commands() {
        return module.commands();
    }
}
