/*
 * Hosts the kernel runtime and up to four modules, and takes the runtime's place as the registered
 * WKernel service, with every WKernel call delegated to it. onEnable starts the runtime, swaps the
 * service registration, starts each module that the host config enables and keeps only those whose
 * enable returns true, then wires setup. Module fields stay null for modules that are off or
 * failed, and Setup reads that null as not loaded. onDisable stops the modules in reverse order,
 * then the runtime.
 */
package dev.torrivan.w.bundle;

import dev.torrivan.w.api.ConfigService;
import dev.torrivan.w.api.IncompatibleModuleException;
import dev.torrivan.w.api.JournalService;
import dev.torrivan.w.api.MessageService;
import dev.torrivan.w.api.PlaceholderService;
import dev.torrivan.w.api.SemVer;
import dev.torrivan.w.api.SoundService;
import dev.torrivan.w.api.WKernel;
import dev.torrivan.w.api.WScheduler;
import dev.torrivan.w.api.WStorage;
import dev.torrivan.w.claims.ClaimsModule;
import dev.torrivan.w.economy.EconomyModule;
import dev.torrivan.w.essentials.EssentialsModule;
import dev.torrivan.w.kernel.WKernelRuntime;
import dev.torrivan.w.rules.RulesModule;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The host: the kernel plus the modules this jar ships. Each module can be turned off in the
 * config; a module that fails to enable is left out.
 */
public class WPluginsPlugin extends JavaPlugin implements WKernel {

    /**
     * Null until onEnable has run; every WKernel method below assumes it is set.
     */
    private WKernelRuntime<WPluginsConfig> runtime;
    private EconomyModule economy;
    private ClaimsModule claims;
    private RulesModule rules;
    private EssentialsModule essentials;

    /** The defaults this plugin ships; subclasses may narrow them. */
    protected WPluginsConfig defaultConfig() {
        return WPluginsConfig.DEFAULTS;
    }

    @Override
    public void onEnable() {
        // Before anything else reads the file or starts a module.
        runtime = new WKernelRuntime<>(this, "w-kernel", defaultConfig(), WPluginsConfig::debugGuard, c -> c.journal()
                .keepDays());
        runtime.enable();
        // The runtime registers itself as the WKernel service; the plugin takes its place.
        getServer().getServicesManager().unregister(WKernel.class, runtime);
        getServer().getServicesManager().register(WKernel.class, this, this, ServicePriority.Normal);
        // Read after runtime.enable, so the module switches come from the loaded config.
        WPluginsConfig.Modules enabled = runtime.hostConfig().modules();
        if (enabled.economy()) {
            var mod = new EconomyModule();
            // Economy also gets an economy/exports directory under the data folder.
            if (mod.enable(this, this, getDataFolder().toPath().resolve("economy").resolve("exports"))) {
                // Assigned only on success, so a module that fails stays null and is left out of
                // setup and shutdown.
                economy = mod;
            }
        }
        if (enabled.claims()) {
            var mod = new ClaimsModule();
            if (mod.enable(this, this)) {
                claims = mod;
            }
        }
        if (enabled.rules()) {
            var mod = new RulesModule();
            if (mod.enable(this, this)) {
                rules = mod;
            }
        }
        if (enabled.essentials()) {
            var mod = new EssentialsModule();
            if (mod.enable(this, this)) {
                essentials = mod;
            }
        }
        // After the modules: setup only touches the ones that started.
        var setup = new Setup(this);
        // The command tree is built here, so the presets it offers are fixed at enable time.
        runtime.addSubcommand(setup.command());
        getServer().getPluginManager().registerEvents(setup, this);
    }

    @Override
    public void onDisable() {
        // Modules stop in the reverse order they started.
        if (essentials != null) {
            essentials.disable();
            // Clearing each field after disable keeps Setup from seeing a stopped module.
            essentials = null;
        }
        if (rules != null) {
            rules.disable();
            rules = null;
        }
        if (claims != null) {
            claims.disable(this);
            claims = null;
        }
        if (economy != null) {
            economy.disable(this);
            economy = null;
        }
        // Null if onEnable never got as far as creating the runtime.
        if (runtime != null) {
            runtime.disable();
        }
        // Drops the WKernel registration made in onEnable along with any other services registered
        // under this plugin.
        getServer().getServicesManager().unregisterAll(this);
    }

    /** Host-internal access to the runtime. */
    WKernelRuntime<WPluginsConfig> runtime() {
        return runtime;
    }

    EconomyModule economyModule() {
        return economy;
    }

    ClaimsModule claimsModule() {
        return claims;
    }

    RulesModule rulesModule() {
        return rules;
    }

    EssentialsModule essentialsModule() {
        return essentials;
    }

    /** Reload the whole bundle now, on an operator's say-so. */
    CompletableFuture<Long> reloadNow(CommandSender sender) {
        // Delegates; the Long result comes from the runtime.
        return runtime.reloadNow(sender);
    }

    // --- WKernel: everything below delegates to the runtime.

    @Override
    public SemVer apiVersion() {
        return runtime.apiVersion();
    }

    @Override
    public void register(Plugin module, String apiRange) throws IncompatibleModuleException {
        runtime.register(module, apiRange);
    }

    @Override
    public void register(String name, String version, String apiRange) throws IncompatibleModuleException {
        runtime.register(name, version, apiRange);
    }

    @Override
    public WScheduler scheduler() {
        return runtime.scheduler();
    }

    @Override
    public WStorage storage() {
        return runtime.storage();
    }

    @Override
    public ConfigService config() {
        return runtime.config();
    }

    @Override
    public MessageService messages() {
        return runtime.messages();
    }

    @Override
    public JournalService journal() {
        return runtime.journal();
    }

    @Override
    public PlaceholderService placeholders() {
        return runtime.placeholders();
    }

    @Override
    public SoundService sounds() {
        return runtime.sounds();
    }

    @Override
    public void assertOffTickThread(String what) {
        runtime.assertOffTickThread(what);
    }

    @Override
    public void assertOwns(Location location, String what) {
        runtime.assertOwns(location, what);
    }
}
