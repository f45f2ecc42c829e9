package dev.torrivan.w.economy;

import com.mojang.brigadier.tree.LiteralCommandNode;

import dev.torrivan.w.api.ConfigService;
import dev.torrivan.w.api.EconomyService;
import dev.torrivan.w.api.IncompatibleModuleException;
import dev.torrivan.w.api.LedgerService;
import dev.torrivan.w.api.WKernel;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.nio.file.Path;
import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.translation.Argument;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * W Economy as a module, enabled and disabled by its host plugin through the
 * {@link WKernel} API.
 */
public final class EconomyModule implements Listener {

    public static final String MODULE_NAME = "w-economy";

    /**
     * Description and aliases for each command, given to the lifecycle API at registration.
     */
    private static final Map<String, String> DESCRIPTIONS = Map.of(
            "balance", "Your balance, or another player's",
            "pay", "Pay another player",
            "baltop", "The richest players",
            "eco", "Give, take or set a player's balance");

    private static final Map<String, List<String>> ALIASES = Map.of(
            "balance", List.of("bal"),
            "baltop", List.of("balancetop"));

    private Ledger ledger;
    private ConfigService.Config<EconomyConfig> config;
    private EconomyCommands commands;

    public boolean enable(JavaPlugin host, WKernel kernel, Path exportsDir) {
        // Refuse to run against a core this build has not been made for, before anything
        // is built. A failure here disables the module.
        try {
            kernel.register(MODULE_NAME, host.getPluginMeta().getVersion(), "^0.1.0");
        } catch (IncompatibleModuleException e) {
            host.getLogger().severe(e.getMessage());
            return false;
        }

        config = kernel.config().open(host, MODULE_NAME, "config.yml", EconomyConfig.DEFAULTS);

        ledger = new Ledger(MODULE_NAME, kernel.storage(), kernel.journal(), Clock.systemUTC(),
                uuid -> host.getServer().getOfflinePlayer(uuid).getName(), host.getLogger(),
                () -> config.get().coins());
        // Blocks until the stored balances are loaded. The services, commands, placeholders and
        // join handler below all read this ledger, so none of them should see it before the load
        // completes.
        ledger.load().join();

        // Load the module's own message bundle.
        kernel.messages().load(host, MODULE_NAME);

        // The shared APIs, for other plugins on the server.
        host.getServer().getServicesManager().register(EconomyService.class, ledger, host, ServicePriority.Normal);
        host.getServer().getServicesManager().register(LedgerService.class, ledger, host, ServicePriority.Normal);

        commands = new EconomyCommands(ledger, kernel.scheduler(),
                host.getDataFolder().toPath().getParent().resolve("Essentials").resolve("userdata"),
                exportsDir, host.getLogger(), kernel.sounds());
        host.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            // Every node's literal should be a key of DESCRIPTIONS, because a missing one passes a
            // null description. A node with no ALIASES entry gets an empty alias list.
            for (LiteralCommandNode<CommandSourceStack> node : commands.nodes()) {
                event.registrar().register(node, DESCRIPTIONS.get(node.getLiteral()),
                        ALIASES.getOrDefault(node.getLiteral(), List.of()));
            }
        });
        host.getServer().getPluginManager().registerEvents(this, host);

        // The balance and leaderboard placeholders, owned by the host and registered
        // under the module's name.
        new EconomyPlaceholders(ledger, uuid -> host.getServer().getOfflinePlayer(uuid).getName(),
                System::currentTimeMillis)
                .register(kernel.placeholders(), host, MODULE_NAME);

        // Vault is optional: when it is present, this module registers as its economy.
        if (host.getServer().getPluginManager().getPlugin("Vault") != null) {
            // Registered only when a plugin named Vault is loaded. The VaultUnlocked check below
            // is nested inside this one, so it is never tried without Vault.
            VaultEconomy.register(host, ledger);
            host.getLogger().info("Registered as the Vault economy.");
            // Also register through VaultUnlocked's net.milkbowl.vault2 API, guarded on
            // its class being present.
            if (hasClass(host, "net.milkbowl.vault2.economy.Economy")) {
                VaultUnlockedEconomy.register(host, ledger, uuid -> host.getServer().getOfflinePlayer(uuid).getName());
                host.getLogger().info("Registered as the VaultUnlocked economy.");
            }
        }
        return true;
    }

    public void disable(JavaPlugin host) {
        // After a refused enable the ledger was never built, so there is nothing to flush.
        if (ledger == null) return;
        // Save the last balances before shutdown. Bounded, so a stuck write cannot
        // hold up the shutdown.
        try {
            // A timeout, an interruption and a failed write all end in the catch below. Shutdown
            // then continues after logging.
            ledger.flush().get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            host.getLogger().log(Level.SEVERE,
                    "Could not save the last transfers before shutdown", e);
        }
    }

    /** Whether a class is loadable, without initialising it. */
    private static boolean hasClass(JavaPlugin host, String name) {
        try {
            // Passing false skips the class's static initialisers. A class that is present but
            // cannot be linked counts as absent.
            Class.forName(name, false, host.getClass().getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /** Seeds a newcomer's starting balance. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // The config is read on every join, so a reload applies to the next newcomer. A starting
        // balance that does not parse gives zero.
        long amount = ledger.currency().parse(config.get().startingBalance()).orElse(0L);
        EconomyService.Result given = ledger.welcome(event.getPlayer().getUniqueId(), amount);
        // The message goes out only on OK. A null result or any other status sends nothing.
        if (given != null && given.status() == EconomyService.Status.OK) {
            event.getPlayer().sendMessage(Component.translatable("w-economy.welcome",
                    Argument.string("amount", ledger.currency().format(amount))));
        }
    }

    public Ledger ledger() {
        return ledger;
    }

    public ConfigService.Config<EconomyConfig> config() {
        return config;
    }

    EconomyCommands commands() {
        return commands;
    }
}
