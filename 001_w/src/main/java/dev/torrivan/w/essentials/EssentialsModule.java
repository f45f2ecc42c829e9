/*
 * Starts the essentials feature set against a host plugin and the shared kernel. It registers the
 * module, opens its config and messages, and builds the services in the order their constructors
 * need each other. It then hooks the event listeners, starts presence tracking, publishes
 * placeholders and defers command registration to Paper's COMMANDS lifecycle event. All fields
 * stay null until enable succeeds, and disable stops the only background task this class starts.
 */
package dev.torrivan.w.essentials;

import com.mojang.brigadier.tree.LiteralCommandNode;

import dev.torrivan.w.api.ConfigService;
import dev.torrivan.w.api.IncompatibleModuleException;
import dev.torrivan.w.api.WKernel;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * W Essentials plugin wiring: {@link #enable} builds the services in dependency order,
 * registers their listeners and placeholders, and registers every command as a
 * Brigadier node during the COMMANDS lifecycle phase.
 */
public final class EssentialsModule {

    /**
     * This name is used as the kernel registration key, the config and messages namespace, and the
     * placeholder namespace, so changing it moves all three.
     */
    public static final String MODULE_NAME = "w-essentials";

    /** Command descriptions shown in the client's command list (Paper lifecycle API). */
    private static final Map<String, String> DESCRIPTIONS = Map.ofEntries(
            Map.entry("home", "Teleport to one of your homes"),
            Map.entry("sethome", "Save a home where you stand"),
            Map.entry("delhome", "Delete one of your homes"),
            Map.entry("homes", "List or open your homes menu"),
            Map.entry("warp", "Teleport to a server warp"),
            Map.entry("warps", "List or open server warps"),
            Map.entry("setwarp", "Set a server warp where you stand"),
            Map.entry("delwarp", "Delete a server warp"),
            Map.entry("spawn", "Teleport to server spawn"),
            Map.entry("setspawn", "Set the server spawn"),
            Map.entry("tpa", "Ask to teleport to another player"),
            Map.entry("tpahere", "Ask another player to teleport to you"),
            Map.entry("tpaccept", "Accept a teleport request"),
            Map.entry("tpdeny", "Deny a teleport request"),
            Map.entry("tptoggle", "Toggle incoming teleport requests"),
            Map.entry("rtp", "Randomly teleport to a safe location"),
            Map.entry("back", "Return to your previous location"),
            Map.entry("wessentials", "W Essentials admin and EssentialsX importer"),
            Map.entry("msg", "Send a private message"),
            Map.entry("r", "Reply to your last private message"),
            Map.entry("ignore", "Ignore or unignore a player, or list who you ignore"),
            Map.entry("socialspy", "See other players' private messages"),
            Map.entry("afk", "Mark yourself away from keyboard"),
            Map.entry("seen", "See when a player was last online"),
            Map.entry("nick", "Set or clear a nickname"),
            Map.entry("kit", "List or claim kits"),
            Map.entry("createkit", "Save your inventory as a kit"),
            Map.entry("delkit", "Delete a kit"),
            Map.entry("fly", "Toggle flight"),
            Map.entry("heal", "Restore health and hunger and clear harmful effects"),
            Map.entry("feed", "Restore hunger"),
            Map.entry("gm", "Change game mode"),
            Map.entry("gmc", "Switch to creative mode"),
            Map.entry("gms", "Switch to survival mode"),
            Map.entry("gma", "Switch to adventure mode"),
            Map.entry("gmsp", "Switch to spectator mode"),
            Map.entry("vanish", "Hide from other players"),
            Map.entry("invsee", "Look inside a player's inventory or ender chest"),
            Map.entry("mute", "Stop a player from chatting"),
            Map.entry("unmute", "Let a muted player chat again"),
            Map.entry("kick", "Disconnect a player"),
            Map.entry("ban", "Ban a player until unbanned"),
            Map.entry("tempban", "Ban a player for a while"),
            Map.entry("unban", "Lift a player's ban"));

    /** Minecraft-side aliases. */
    private static final Map<String, List<String>> ALIASES = Map.of(
            "msg", List.of("tell", "w", "whisper", "m", "pm"),
            "r", List.of("reply"),
            "socialspy", List.of("spy"),
            "vanish", List.of("v"),
            "kit", List.of("kits"));

    /**
     * This is the live handle. Services receive config::get instead of a record, so each call
     * reads whatever the handle holds at that moment.
     */
    private ConfigService.Config<EssentialsConfig> config;
    private EssentialsStore store;
    private Teleporter teleporter;
    private TpaManager tpa;
    private EssentialsMenu menu;
    private EssentialsCommands commands;
    private Profiles profiles;
    private Presence presence;
    private Messaging messaging;
    private Nicks nicks;
    private Kits kits;
    private Staff staff;

    /** Wall clock in millis, read by presence, staff and kits. */
    LongSupplier clock = System::currentTimeMillis;

    /**
     * Construction does nothing by itself. Every service is created in enable.
     */
    public EssentialsModule() {
    }

    /**
     * Enables W Essentials.
     *
     * @param host   the plugin the module is enabled against — used for config,
     *               messages, listeners and commands
     * @param kernel the kernel's shared services
     * @return {@code true} once the module is running, {@code false} if the kernel
     *         rejected the module's registration
     */
    public boolean enable(final JavaPlugin host, final WKernel kernel) {
        // Registration comes first, so a rejected module touches no config, storage or listeners.
        try {
            // The last argument is a "^0.1.0" version constraint. Its exact matching rules belong
            // to the kernel.
            kernel.register(
                    MODULE_NAME,
                    host.getPluginMeta().getVersion(),
                    "^0.1.0");
        } catch (final IncompatibleModuleException e) {
            // On rejection the module only logs and returns false, leaving every field null, which
            // is why disable checks for null.
            host.getLogger().severe(e.getMessage());
            return false;
        }

        // DEFAULTS is the fallback record for the config.yml handle opened here.
        this.config = kernel.config()
                .open(host, MODULE_NAME, "config.yml", EssentialsConfig.DEFAULTS);
        kernel.messages().load(host, MODULE_NAME);

        // The store must exist before profiles, because Profiles is built from store.storage() and
        // store.migrated().
        this.store = new EssentialsStore(kernel.storage(), kernel.journal());
        final Feedback say = new Feedback(kernel.sounds());
        // Teleporter and TpaManager take System::nanoTime directly, a monotonic timer, rather than
        // the replaceable clock field below.
        this.teleporter = new Teleporter(host, config::get, store, System::nanoTime, say);
        this.tpa = new TpaManager(config::get, teleporter, System::nanoTime, say);
        this.menu = new EssentialsMenu(store);
        // This is the absolute, normalized parent of this plugin's data folder. For a data folder
        // at /srv/plugins/W it resolves to /srv/plugins.
        final Path pluginsDir =
                host.getDataFolder().toPath().toAbsolutePath().normalize().getParent();
        this.commands = new EssentialsCommands(config::get, store, teleporter, tpa, menu,
                kernel.scheduler(), pluginsDir, say);

        // Social layer, built on the store's storage.
        this.profiles = new Profiles(store.storage(), store.migrated());
        // The lambda reads the clock field on each call, so replacing clock after enable still
        // reaches presence, staff and kits. Passing clock itself would capture only the supplier
        // in place at this moment.
        this.presence = new Presence(config::get, profiles, kernel.scheduler(), () -> clock.getAsLong(), say);
        this.staff = new Staff(host, config::get, profiles, store, kernel.scheduler(), () -> clock.getAsLong(), say);
        // Messaging comes after presence and staff because presence::isAfk and staff::mutedNotice
        // are bound method references, and binding one to a null receiver throws a
        // NullPointerException here.
        this.messaging = new Messaging(config::get, profiles, presence::isAfk, staff::mutedNotice, say);
        this.nicks = new Nicks(config::get, profiles, store, kernel.scheduler(), say);
        this.kits = new Kits(config::get, store, kernel.scheduler(), () -> clock.getAsLong(), say);

        final PluginManager events = host.getServer().getPluginManager();
        // Only these six services are registered as listeners. The store, TpaManager, menu and
        // command tree receive no events through this loop.
        for (final Listener listener : List.of(teleporter, presence, messaging, nicks, kits, staff)) {
            events.registerEvents(listener, host);
        }
        // The tracker starts after its listener is registered. disable is the matching stop.
        presence.start();

        // Placeholders under the module's namespace.
        kernel.placeholders().register(host, MODULE_NAME, "homes",
                (p, arg) -> p == null ? "0" : Integer.toString(store.homesOf(p.getUniqueId()).size()));
        // A Player gets the limit that EssentialsCommands.maxHomes works out. Anything else, null
        // included, falls back to the configured defaultMax, which is 3 by default.
        kernel.placeholders().register(host, MODULE_NAME, "homes_max",
                (p, arg) -> p instanceof Player online
                        ? Integer.toString(commands.maxHomes(online))
                        : Integer.toString(config.get().homes().defaultMax()));
        kernel.placeholders().register(host, MODULE_NAME, "warps",
                (p, arg) -> Integer.toString(store.warpNames().size()));
        // With no player the result is "true" (accepting), rather than the "false" returned by the
        // afk and vanished placeholders.
        kernel.placeholders().register(host, MODULE_NAME, "tptoggle",
                (p, arg) -> p == null ? "true" : Boolean.toString(tpa.accepting(p.getUniqueId())));
        kernel.placeholders().register(host, MODULE_NAME, "afk",
                (p, arg) -> p == null ? "false" : Boolean.toString(presence.isAfk(p.getUniqueId())));
        kernel.placeholders().register(host, MODULE_NAME, "vanished",
                (p, arg) -> p == null ? "false" : Boolean.toString(profiles.get(p.getUniqueId()).vanished()));
        // Unlike the other placeholders, this one returns an empty string when there is no player.
        kernel.placeholders().register(host, MODULE_NAME, "nick", (p, arg) -> {
            if (p == null) return "";
            var nick = profiles.get(p.getUniqueId()).nick();
            // A stored nick is passed through Nicks.plain before it is returned. Without a nick
            // the player's name is used, or "" if that name is null.
            return nick == null ? (p.getName() == null ? "" : p.getName()) : Nicks.plain(nick);
        });

        // Commands register during the COMMANDS lifecycle phase.
        host.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            // Nodes are collected when the event fires, not during enable, and the other services'
            // nodes are appended after the core command tree. The copy into an ArrayList keeps the
            // addAll calls off whatever list commands.nodes() returns.
            final List<LiteralCommandNode<CommandSourceStack>> nodes = new ArrayList<>(commands.nodes());
            nodes.addAll(messaging.nodes());
            nodes.addAll(presence.nodes());
            nodes.addAll(nicks.nodes());
            nodes.addAll(kits.nodes());
            nodes.addAll(staff.nodes());
            // Descriptions and aliases are looked up by each node's root literal. A literal not in
            // DESCRIPTIONS gets the generic "W Essentials" description, and one not in ALIASES
            // gets no aliases.
            for (final LiteralCommandNode<CommandSourceStack> node : nodes) {
                event.registrar().register(node,
                        DESCRIPTIONS.getOrDefault(node.getLiteral(), "W Essentials"),
                        ALIASES.getOrDefault(node.getLiteral(), List.of()));
            }
        });
        // Reaching this point means every service is built and its listeners registered. Commands
        // still appear only once the lifecycle event fires.
        return true;
    }

    /** Stops the presence tracker. */
    public void disable() {
        // presence is null if enable was never called or returned false at registration.
        if (presence != null) {
            presence.stop();
        }
    }

    /** The live config handle. */
    public ConfigService.Config<EssentialsConfig> config() {
        // This returns null until enable has passed registration.
        return config;
    }

    /**
     * These package-private accessors return null before a successful enable, just like config().
     */
    EssentialsStore store() { return store; }

    Teleporter teleporter() { return teleporter; }

    TpaManager tpa() { return tpa; }

    Profiles profiles() { return profiles; }

    Presence presence() { return presence; }

    Kits kits() { return kits; }

    Staff staff() { return staff; }
}
