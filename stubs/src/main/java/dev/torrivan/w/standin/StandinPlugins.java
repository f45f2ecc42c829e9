// Part of the stand-in Paper server used by the example host and the tests.
package dev.torrivan.w.standin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BinaryOperator;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.provider.classloader.ConfiguredPluginClassLoader;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** Loads, enables and disables the plug-ins, and holds their listeners, services and permissions. */
public final class StandinPlugins implements PluginManager, ServicesManager {

    /** What a JavaPlugin is given while it is being made. */
    public record Setup(StandinServer server, PluginMeta meta, File dataFolder, Logger logger) {
    }

    /** A plugin.yml, read from a jar or a classes folder. */
    private record Descriptor(Path source, String name, String main, String version, List<String> depend,
            List<String> softdepend, Map<String, String> permissions) implements PluginMeta {

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getVersion() {
            return version;
        }
    }

    /** One per jar or folder; after the server's own classes and its own, it asks its depends' loaders. */
    private static final class Loader extends URLClassLoader implements ConfiguredPluginClassLoader {

        private final Descriptor meta;
        private final List<Loader> depends;

        Loader(Descriptor meta, List<Loader> depends) throws MalformedURLException {
            super(new URL[] {meta.source().toUri().toURL()}, StandinPlugins.class.getClassLoader());
            this.meta = meta;
            this.depends = depends;
        }

        @Override
        public PluginMeta getConfiguration() {
            return meta;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return super.findClass(name);
            } catch (ClassNotFoundException e) {
                for (Loader depend : depends) {
                    try {
                        return depend.loadClass(name);
                    } catch (ClassNotFoundException ignored) {
                        // try the next one
                    }
                }
                throw e;
            }
        }

        /** A plug-in's resources come from its own jar first. */
        @Override
        public URL getResource(String name) {
            URL own = findResource(name);
            return own != null ? own : super.getResource(name);
        }
    }

    private record Route(Plugin plugin, Listener listener, Method method, Class<?> type, EventHandler info) {
    }

    private record Registration(Class<?> service, Object provider, Plugin plugin, ServicePriority priority) {
    }

    private static final ThreadLocal<Setup> SETUP = new ThreadLocal<>();

    private final StandinServer server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Loader> loaders = new ConcurrentHashMap<>();
    private final Set<Plugin> enabled = ConcurrentHashMap.newKeySet();
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final List<Registration> services = new CopyOnWriteArrayList<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();

    StandinPlugins(StandinServer server) {
        this.server = server;
    }

    /** Called by JavaPlugin's constructor. */
    public static Setup setup() {
        return Objects.requireNonNull(SETUP.get(), "a JavaPlugin is made by the stand-in server only");
    }

    // --- loading ---------------------------------------------------------

    /** Reads each plugin.yml, then makes the plug-ins in depend order; those that fail are logged and left out. */
    List<Plugin> load(List<Path> jarsOrDirs) {
        Map<String, Descriptor> pending = new LinkedHashMap<>();
        for (Path source : jarsOrDirs) {
            try {
                Descriptor d = read(source);
                pending.put(d.name(), d);
            } catch (IOException | RuntimeException e) {
                server.print("[LOG SEVERE server] Could not load " + source + ": " + e);
            }
        }
        List<Plugin> made = new ArrayList<>();
        while (!pending.isEmpty()) {
            // Ready: every depend is loaded and no softdepend is still waiting; a softdepend loop is
            // broken by taking the first whose depends are loaded.
            List<Descriptor> dependsMet = pending.values().stream()
                    .filter(d -> d.depend().stream().allMatch(loaders::containsKey)).toList();
            Descriptor next = dependsMet.stream()
                    .filter(d -> d.softdepend().stream().noneMatch(s -> !s.equals(d.name()) && pending.containsKey(s)))
                    .findFirst().orElse(dependsMet.isEmpty() ? null : dependsMet.get(0));
            if (next == null) {
                pending.values().forEach(d -> server.print("[LOG SEVERE server] Could not load " + d.name()
                        + ": missing depend " + d.depend().stream().filter(n -> !loaders.containsKey(n)).toList()));
                break;
            }
            pending.remove(next.name());
            try {
                made.add(make(next));
            } catch (ReflectiveOperationException | IOException | RuntimeException | LinkageError e) {
                server.print("[LOG SEVERE server] Could not load " + next.name() + ": " + e);
                e.printStackTrace();
            }
        }
        return made;
    }

    private static Descriptor read(Path source) throws IOException {
        String text;
        if (Files.isDirectory(source)) {
            text = Files.readString(source.resolve("plugin.yml"));
        } else {
            try (ZipFile zip = new ZipFile(source.toFile())) {
                var entry = Objects.requireNonNull(zip.getEntry("plugin.yml"), "no plugin.yml");
                text = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        Map<?, ?> yml = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
        Map<String, String> permissions = new LinkedHashMap<>();
        if (yml.get("permissions") instanceof Map<?, ?> declared) {
            // Only each permission's default is read, and children are ignored, so unlike Bukkit a
            // parent permission grants none of its children.
            declared.forEach((name, body) -> permissions.put(name.toString().toLowerCase(Locale.ROOT),
                    body instanceof Map<?, ?> m && m.get("default") != null
                            ? m.get("default").toString().toLowerCase(Locale.ROOT) : "op"));
        }
        return new Descriptor(source, Objects.requireNonNull(yml.get("name"), "no name").toString(),
                Objects.requireNonNull(yml.get("main"), "no main").toString(), String.valueOf(yml.get("version")),
                names(yml.get("depend")), names(yml.get("softdepend")), permissions);
    }

    private static List<String> names(Object list) {
        return list instanceof List<?> l ? l.stream().map(Object::toString).toList() : List.of();
    }

    private Plugin make(Descriptor d) throws ReflectiveOperationException, IOException {
        List<Loader> seen = Stream.concat(d.depend().stream(), d.softdepend().stream())
                .map(loaders::get).filter(Objects::nonNull).toList();
        Loader loader = new Loader(d, seen);
        File dataFolder = server.dataFolder().resolve("plugins").resolve(d.name()).toFile();
        SETUP.set(new Setup(server, d, dataFolder, logger(d.name())));
        Plugin plugin;
        try {
            plugin = (Plugin) Class.forName(d.main(), true, loader).getDeclaredConstructor().newInstance();
        } finally {
            SETUP.remove();
        }
        loaders.put(d.name(), loader);
        d.permissions().forEach(permissionDefaults::putIfAbsent);
        plugins.add(plugin);
        return plugin;
    }

    /** A logger that prints {@code [LOG LEVEL name] message} through the server. */
    Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        SimpleFormatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                server.print("[LOG " + r.getLevel().getName() + " " + name + "] " + formatter.formatMessage(r)
                        + (r.getThrown() == null ? "" : ": " + r.getThrown()));
                if (r.getThrown() != null) r.getThrown().printStackTrace();
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    // --- enabling and disabling -------------------------------------------

    /** onEnable in load order; one that throws is logged and disabled. */
    void enableAll() {
        for (Plugin plugin : plugins) {
            if (enabled.contains(plugin)) continue;
            plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
            enabled.add(plugin);
            try {
                plugin.onEnable();
            } catch (Throwable e) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
                disablePlugin(plugin);
            }
        }
    }

    void disableAll() {
        List<Plugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        reversed.forEach(this::disablePlugin);
    }

    /** Fires PluginDisableEvent, runs onDisable, then drops the plug-in's tasks, services and listeners. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!enabled.contains(plugin)) return;
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        callEvent(new PluginDisableEvent(plugin));
        enabled.remove(plugin);
        try {
            plugin.onDisable();
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
        }
        server.scheduler().cancel(plugin);
        unregisterAll(plugin);
        routes.removeIf(r -> r.plugin() == plugin);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && enabled.contains(plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    // --- events ----------------------------------------------------------

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Listeners are taken even from a plug-in that is not enabled, where Bukkit throws
        // IllegalPluginAccessException.
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info == null || method.isBridge() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            // Any Event subtype is routed by instanceof, while Bukkit needs the handled event
            // class or a superclass to declare a static getHandlerList and refuses the listener
            // otherwise.
            routes.add(new Route(plugin, listener, method, method.getParameterTypes()[0], info));
        }
    }

    /** Runs on the calling thread, by priority, skipping ignoreCancelled handlers once the event is cancelled. */
    void callEvent(Event event) {
        // No thread check is made, unlike Paper, which throws IllegalStateException when an
        // asynchronous event is fired on the main thread or a synchronous one off it.
        List<Route> fitting = routes.stream().filter(r -> r.type().isInstance(event))
                .sorted(Comparator.comparing((Route r) -> r.info().priority())).toList();
        for (Route route : fitting) {
            if (route.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                route.method().invoke(route.listener(), event);
            } catch (InvocationTargetException e) {
                route.plugin().getLogger().log(Level.SEVERE, "Could not pass event "
                        + event.getClass().getSimpleName() + " to " + route.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // --- services --------------------------------------------------------

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // No ServiceRegisterEvent is fired here, nor a ServiceUnregisterEvent in the two
        // unregister methods, unlike Bukkit's services manager.
        services.add(new Registration(service, provider, plugin, priority));
    }

    @Override
    public void unregister(Class<?> service, Object provider) {
        services.removeIf(r -> r.service() == service && r.provider() == provider);
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        services.removeIf(r -> r.plugin() == plugin);
    }

    /** The provider of the highest priority, the first registered among equals; null if none. */
    @Override
    public <T> T load(Class<T> service) {
        return services.stream().filter(r -> r.service() == service)
                .reduce(BinaryOperator.maxBy(Comparator.comparing(Registration::priority)))
                .map(r -> service.cast(r.provider())).orElse(null);
    }

    // --- permissions -----------------------------------------------------

    /** The console has every permission; others get the declared default, and undeclared ones need op. */
    boolean permitted(CommandSender sender, String permission) {
        // The console passes even permissions declared with default false, which Bukkit denies to
        // it.
        if (sender instanceof ConsoleCommandSender) return true;
        return switch (permissionDefaults.getOrDefault(permission.toLowerCase(Locale.ROOT), "op")) {
            case "true" -> true;
            case "false" -> false;
            // Only these spellings mean not-op; Bukkit also reads forms such as notoperator or
            // notadmin as not-op, which here fall to the op default.
            case "not op", "!op", "notop", "not_op" -> !sender.isOp();
            default -> sender.isOp();
        };
    }

    /** The declared permissions the sender has, each set to true. */
    Set<PermissionAttachmentInfo> effectivePermissions(CommandSender sender) {
        return permissionDefaults.keySet().stream().filter(p -> permitted(sender, p))
                .map(p -> new PermissionAttachmentInfo(p, true)).collect(Collectors.toSet());
    }
}
