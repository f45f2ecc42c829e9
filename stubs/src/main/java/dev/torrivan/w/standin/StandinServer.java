// Part of the stand-in Paper server used by the example host and the tests.
package dev.torrivan.w.standin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import io.papermc.paper.ban.BanListType;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.translation.GlobalTranslator;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

/**
 * A plain server kept in memory: three worlds, the players who joined, the plug-ins, and a main
 * thread that ticks 20 times a second. Everything sent or logged is printed and kept in output().
 */
public final class StandinServer implements Server {

    private final Path dataFolder;
    private final StandinPlugins plugins = new StandinPlugins(this);
    private final StandinScheduler scheduler = new StandinScheduler(this);
    private final StandinConsole console = new StandinConsole(this);
    private final StandinBans bans = new StandinBans();
    private final List<World> worlds = new ArrayList<>();
    /** Everyone who ever joined, by lower-case name; the same object comes back when they rejoin. */
    private final Map<String, StandinPlayer> known = new ConcurrentHashMap<>();
    private final List<StandinPlayer> online = new CopyOnWriteArrayList<>();
    private final List<String> output = new ArrayList<>();
    private final ScheduledExecutorService main;
    private volatile Thread mainThread;
    private volatile boolean stopping;
    private StandinCommands commands;
    private StandinDialogs dialogs;

    private StandinServer(Path dataFolder) {
        this.dataFolder = dataFolder;
        main = Executors.newSingleThreadScheduledExecutor(r -> mainThread = new Thread(r, "Server thread"));
    }

    /** Makes the server current for Bukkit, with its worlds, and starts ticking. */
    public static StandinServer start(Path dataFolder) {
        StandinServer server = new StandinServer(dataFolder);
        Bukkit.setServer(server);
        for (String name : List.of("world", "world_nether", "world_the_end")) {
            server.worlds.add(new StandinWorld(server, name));
        }
        server.commands = new StandinCommands(server);
        server.dialogs = new StandinDialogs(server);
        server.main.scheduleAtFixedRate(() -> {
            try {
                server.scheduler.tick();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
        return server;
    }

    /** Loads plug-ins from jars or classes folders holding a plugin.yml, in depend order. */
    public List<Plugin> load(List<Path> jarsOrDirs) {
        return plugins.load(jarsOrDirs);
    }

    /** On the main thread: onEnable in load order, then the COMMANDS lifecycle event, then ServerLoadEvent. */
    public void enableAll() {
        onMain(() -> {
            plugins.enableAll();
            commands.fireCommands();
            callEvent(new ServerLoadEvent(ServerLoadEvent.LoadType.STARTUP));
            return null;
        });
    }

    /** Disables the plug-ins in reverse order on the main thread, then stops both threads. */
    public void shutdown() {
        stopping = true;
        onMain(() -> {
            plugins.disableAll();
            return null;
        });
        main.shutdown();
        try {
            main.awaitTermination(10, TimeUnit.SECONDS);
            scheduler.shutdown();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the work on the main thread and waits for it; its exception is thrown here. */
    public <T> T onMain(Callable<T> work) {
        try {
            if (isPrimaryThread()) return work.call();
            return main.submit(work).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void callEvent(Event event) {
        plugins.callEvent(event);
    }

    /** The online player of that name; one who is not online joins now. */
    public StandinPlayer player(String name) {
        return onMain(() -> {
            StandinPlayer player = (StandinPlayer) getPlayerExact(name);
            if (player != null) return player;
            player = known.computeIfAbsent(name.toLowerCase(Locale.ROOT), n -> new StandinPlayer(this, name));
            online.add(player);
            player.joined();
            PlayerJoinEvent event = new PlayerJoinEvent(player,
                    Component.text(player.getName() + " joined the game", NamedTextColor.YELLOW));
            callEvent(event);
            if (event.joinMessage() != null) broadcast(event.joinMessage());
            return player;
        });
    }

    /** The named player leaves, if online: PlayerQuitEvent fires while they are still listed. */
    public void quit(String name) {
        onMain(() -> {
            StandinPlayer player = (StandinPlayer) getPlayerExact(name);
            if (player == null) return null;
            PlayerQuitEvent event = new PlayerQuitEvent(player,
                    Component.text(player.getName() + " left the game", NamedTextColor.YELLOW));
            callEvent(event);
            online.remove(player);
            scheduler.retire(player);
            player.left();
            if (event.quitMessage() != null) broadcast(event.quitMessage());
            return null;
        });
    }

    /** An entity is retired once it is gone: for a player, once they are no longer online. */
    boolean retired(Entity entity) {
        return entity instanceof Player player && !online.contains(player);
    }

    public EntityScheduler entityScheduler(Entity entity) {
        return scheduler.entity(entity);
    }

    /** The component translated for the locale, as plain text. */
    public String render(Component component, Locale locale) {
        return PlainTextComponentSerializer.plainText().serialize(GlobalTranslator.render(component, locale));
    }

    /** Op, or the default of the permission declared in a loaded plugin.yml; undeclared ones need op. */
    public boolean permitted(CommandSender sender, String permission) {
        return plugins.permitted(sender, permission);
    }

    /** The declared permissions the sender holds. */
    public Set<PermissionAttachmentInfo> effectivePermissions(CommandSender sender) {
        return plugins.effectivePermissions(sender);
    }

    /** Prints the line and keeps it in output(). */
    public void print(String line) {
        synchronized (output) {
            output.add(line);
            System.out.println(line);
        }
    }

    /** Every line printed so far. */
    public List<String> output() {
        synchronized (output) {
            return List.copyOf(output);
        }
    }

    public StandinWorld world(String name) {
        return (StandinWorld) worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null);
    }

    public StandinCommands commands() {
        return commands;
    }

    public StandinDialogs dialogs() {
        return dialogs;
    }

    /** The profile ban list that OfflinePlayer.ban fills. */
    public StandinBans bans() {
        return bans;
    }

    Path dataFolder() {
        return dataFolder;
    }

    /** The plug-ins' repeating async tasks run once now, as if their time had come (the host's timers verb). */
    public void runAsyncTimers() {
        scheduler.runAsyncTimers();
    }

    StandinScheduler scheduler() {
        return scheduler;
    }

    // --- Server ------------------------------------------------------------

    @Override
    public String getName() {
        return "Paper";
    }

    @Override
    public String getVersion() {
        return "standin (MC: " + getMinecraftVersion() + ")";
    }

    @Override
    public String getMinecraftVersion() {
        return "1.21.10";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online);
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        return online.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return known.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst()
                .map(p -> (OfflinePlayer) p).orElseGet(() -> new StandinOfflinePlayer(this, id));
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return known.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    @Override
    public World getWorld(UUID uid) {
        return worlds.stream().filter(w -> w.getUID().equals(uid)).findFirst().orElse(null);
    }

    /** The vanilla keys name the three worlds; any other key names a world by its key. */
    @Override
    public World getWorld(NamespacedKey key) {
        String name = switch (key.asString()) {
            case "minecraft:overworld" -> "world";
            case "minecraft:the_nether" -> "world_nether";
            case "minecraft:the_end" -> "world_the_end";
            default -> key.getKey();
        };
        return world(name);
    }

    /** Sends the message to every online player and the console. */
    @Override
    public int broadcast(Component message) {
        online.forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
        return online.size() + 1;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <B extends BanList<?>> B getBanList(BanListType<B> type) {
        return (B) bans;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public ServicesManager getServicesManager() {
        return plugins;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return scheduler;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return scheduler;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** The main thread owns every region. */
    @Override
    public boolean isOwnedByCurrentRegion(Location location) {
        return isPrimaryThread();
    }

    @Override
    public boolean isOwnedByCurrentRegion(Entity entity) {
        return isPrimaryThread();
    }

    @Override
    public boolean isStopping() {
        return stopping;
    }
}
