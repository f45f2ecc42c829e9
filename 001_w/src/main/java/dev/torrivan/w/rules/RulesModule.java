/*
 * Starts the rules module on top of a shared kernel. enable first registers the module against a
 * version range and stops if that fails. It then opens the config with RulesConfig.DEFAULTS as the
 * fallback and builds six feature objects plus the command set, all reading the live config
 * through config::get. Next it registers those objects as event listeners, publishes four
 * placeholders and hooks command registration into the Paper lifecycle. Construction order matters
 * because method references like config::get and combatTag::lastAttacker bind their receiver when
 * they are evaluated.
 */
package dev.torrivan.w.rules;

import com.mojang.brigadier.tree.LiteralCommandNode;

import dev.torrivan.w.api.ConfigService;
import dev.torrivan.w.api.EconomyService;
import dev.torrivan.w.api.IncompatibleModuleException;
import dev.torrivan.w.api.RegionService;
import dev.torrivan.w.api.WKernel;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.IOException;
import java.util.Map;
import java.util.function.Supplier;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * W Rules as a module: wires every listener, placeholder and command against the shared {@link WKernel}.
 */
public final class RulesModule {

    /**
     * Used as the module id for registration, config, messages and placeholders, and as the
     * namespace of both NamespacedKeys (for example "w-rules:pvp").
     */
    public static final String MODULE_NAME = "w-rules";

    /** Command help strings, keyed by command literal. */
    private static final Map<String, String> DESCRIPTIONS = Map.of(
            "rules", "See the rules on this server or switch presets",
            "pvp", "Turn your PvP on or off",
            "withdraw", "Withdraw spare Lifesteal hearts into items",
            "revive", "Revive an eliminated Lifesteal player");

    /**
     * These stay null until enable reaches them, so the accessors below return null before a
     * successful enable.
     */
    private ConfigService.Config<RulesConfig> config;
    private Pvp pvp;
    private Deaths deaths;
    private CombatTag combatTag;
    private Lifesteal lifesteal;
    private BansAndCaps bansAndCaps;
    private MessagesAndSpawn messagesAndSpawn;
    private RulesCommands commands;

    /** Returns false (and logs why) if this host can't satisfy the dependency range. */
    public boolean enable(JavaPlugin host, WKernel kernel) {
        try {
            // If this throws, enable returns before any config, listener or command is set up, so
            // the host is left with nothing registered.
            kernel.register(MODULE_NAME, host.getPluginMeta().getVersion(), "^0.1.0");
        } catch (IncompatibleModuleException e) {
            host.getLogger().severe(e.getMessage());
            return false;
        }

        // Must run before the components are built: config::get on a null field would throw when
        // the reference is created.
        config = kernel.config().open(host, MODULE_NAME, "config.yml", RulesConfig.DEFAULTS);
        kernel.messages().load(host, MODULE_NAME);

        // Looked up on each call rather than cached.
        Supplier<EconomyService> economy = () -> host.getServer().getServicesManager().load(EconomyService.class);
        // ServicesManager.load returns null when no provider is registered, so a consumer of these
        // suppliers can get null on any call.
        Supplier<RegionService> regions = () -> host.getServer().getServicesManager().load(RegionService.class);

        NamespacedKey pvpKey = NamespacedKey.fromString(MODULE_NAME + ":pvp");
        NamespacedKey heartKey = NamespacedKey.fromString(MODULE_NAME + ":heart");

        // The clock is passed in as System::nanoTime rather than read directly, which keeps time a
        // supplied dependency.
        pvp = new Pvp(config::get, pvpKey, System::nanoTime);
        deaths = new Deaths(config::get, economy);
        combatTag = new CombatTag(host, config::get, kernel.journal(), System::nanoTime, kernel.sounds());
        // combatTag must already exist here, because combatTag::lastAttacker is bound to the
        // object present at this point.
        lifesteal = new Lifesteal(host, config::get, kernel.storage(), kernel.journal(), heartKey, combatTag::lastAttacker);
        bansAndCaps = new BansAndCaps(config::get);
        messagesAndSpawn = new MessagesAndSpawn(config::get, regions);
        // The preset callback routes /rules preset to applyPresetAsync, and the commands receive
        // the same component instances registered as listeners below.
        commands = new RulesCommands(config::get, pvp, deaths, combatTag, lifesteal, economy,
            kernel.scheduler(), preset -> applyPresetAsync(host, kernel, preset), kernel.sounds());

        // Each of the six components is registered as a Bukkit listener under the host plugin.
        PluginManager pm = host.getServer().getPluginManager();
        pm.registerEvents(pvp, host);
        pm.registerEvents(deaths, host);
        pm.registerEvents(combatTag, host);
        pm.registerEvents(lifesteal, host);
        pm.registerEvents(bansAndCaps, host);
        pm.registerEvents(messagesAndSpawn, host);

        // w-rules placeholders: combat state and Lifesteal hearts.
        kernel.placeholders().register(host, MODULE_NAME, "in_combat",
                (p, arg) -> p == null ? "false" : Boolean.toString(combatTag.inCombat(p.getUniqueId())));
        // For a null player this returns "0" instead of querying combat state.
        kernel.placeholders().register(host, MODULE_NAME, "combat_seconds",
                (p, arg) -> p == null ? "0" : Long.toString(combatTag.remainingSeconds(p.getUniqueId())));
        kernel.placeholders().register(host, MODULE_NAME, "hearts",
                (p, arg) -> p == null ? "0" : Integer.toString(lifesteal.hearts(p.getUniqueId())));
        // Ignores the player and reads the config on every call, so the value follows a reload or
        // preset change.
        kernel.placeholders().register(host, MODULE_NAME, "hearts_max",
                (p, arg) -> Integer.toString(config.get().lifesteal().maxHearts()));

        // Commands are registered through Paper's lifecycle API.
        host.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            for (LiteralCommandNode<CommandSourceStack> node : commands.nodes()) {
                // A literal missing from DESCRIPTIONS gets a null description, since Map.of's get
                // returns null for an absent key.
                event.registrar().register(node, DESCRIPTIONS.get(node.getLiteral()));
            }
        });
        return true;
    }

    /** /rules preset: writes the preset config off the main thread and reloads it. */
    private java.util.concurrent.CompletableFuture<Boolean> applyPresetAsync(JavaPlugin host, WKernel kernel, RulesConfig preset) {
        // IOException is logged and turned into false. Any other exception is left to the
        // scheduler's future.
        return kernel.scheduler().supplyAsync(() -> {
            try {
                // Writes the preset as the whole config and reloads it. Components see the new
                // values on their next config::get.
                config.saveAndReload(preset);
                return true;
            } catch (IOException e) {
                host.getLogger().warning("Could not write preset config: " + e.getMessage());
                return false;
            }
        });
    }

    public void disable() {
        // The null check covers a disable after enable returned early, when combatTag was never
        // built. combatTag is the only component with its own shutdown step.
        if (combatTag != null) {
            combatTag.disable();
        }
    }

    public ConfigService.Config<RulesConfig> config() {
        return config;
    }

    Pvp pvp() {
        return pvp;
    }

    CombatTag combatTag() {
        return combatTag;
    }

    Lifesteal lifesteal() {
        return lifesteal;
    }

    BansAndCaps bansAndCaps() {
        return bansAndCaps;
    }

    MessagesAndSpawn messagesAndSpawn() {
        return messagesAndSpawn;
    }

    RulesCommands commands() {
        return commands;
    }
}
