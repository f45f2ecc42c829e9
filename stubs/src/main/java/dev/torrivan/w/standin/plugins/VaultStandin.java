// Stand-in for the Vault plug-in (and VaultUnlocked, whose API shares it): reads back the economies registered with the services manager.
package dev.torrivan.w.standin.plugins;

import org.bukkit.plugin.java.JavaPlugin;

/** Loaded as "Vault"; both economy APIs are on the stubs' class path, so one plug-in serves both. */
public class VaultStandin extends JavaPlugin {

    /** The economy registered through Vault's API, or null. */
    public net.milkbowl.vault.economy.Economy economy() {
        return getServer().getServicesManager().load(net.milkbowl.vault.economy.Economy.class);
    }

    /** The economy registered through VaultUnlocked's API, or null. */
    public net.milkbowl.vault2.economy.Economy unlockedEconomy() {
        return getServer().getServicesManager().load(net.milkbowl.vault2.economy.Economy.class);
    }
}
