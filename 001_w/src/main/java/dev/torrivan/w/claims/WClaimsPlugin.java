/*
 * Bukkit entry point that hands its lifecycle to ClaimsModule. onEnable disables the plugin when
 * enable returns false, and onDisable passes straight through. The package-private getters give
 * other classes in this package the module's parts.
 */
package dev.torrivan.w.claims;

import dev.torrivan.w.api.ConfigService;
import dev.torrivan.w.api.WKernel;

import org.bukkit.plugin.java.JavaPlugin;

public class WClaimsPlugin extends JavaPlugin {

    private final ClaimsModule module = new ClaimsModule();

    @Override
    public void onEnable() {
        // load returns null when no WKernel provider is registered, and that null goes to enable
        // unchanged.
        var kernel = getServer().getServicesManager().load(WKernel.class);
        if (!module.enable(this, kernel)) getServer().getPluginManager().disablePlugin(this);
    }

    @Override
    public void onDisable() {
        module.disable(this);
    }

    Claims claims() {
        return module.claims();
    }

    ConfigService.Config<ClaimsConfig> config() {
        return module.config();
    }

    ClaimTool tool() {
        return module.tool();
    }

    ClaimCommands commands() {
        return module.commands();
    }

    InactiveClaims inactive() {
        return module.inactive();
    }

    ClaimMaps maps() {
        return module.maps();
    }
}
