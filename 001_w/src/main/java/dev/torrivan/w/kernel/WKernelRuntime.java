/*
 * Runs the kernel side of a Paper plugin host. enable builds the debug guard, the host and theme
 * config handles, messages, scheduler, SQLite storage, journal and Studio bridge in a fixed order.
 * It registers them as Bukkit services and hooks the /wplugins Brigadier command, and disable
 * tears the live parts down. Modules join through register, which checks their declared w-api
 * range against API_VERSION before listing them in a case-insensitive map; that map loses a
 * plugin's entry when the plugin disables. Every other method reads the fields that enable
 * assigns, so enable must run first. Reload and most Studio actions run through the scheduler's
 * runAsync and reach reloadNow, which reloads every config, reports problems and journals the
 * change.
 */
package dev.torrivan.w.kernel;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;

import dev.torrivan.w.api.ConfigService;
import dev.torrivan.w.api.IncompatibleModuleException;
import dev.torrivan.w.api.JournalEvent;
import dev.torrivan.w.api.JournalService;
import dev.torrivan.w.api.MessageService;
import dev.torrivan.w.api.PlaceholderService;
import dev.torrivan.w.api.SemVer;
import dev.torrivan.w.api.SoundService;
import dev.torrivan.w.api.WKernel;
import dev.torrivan.w.api.WScheduler;
import dev.torrivan.w.api.WStorage;
import dev.torrivan.w.kernel.config.ConfigHandle;
import dev.torrivan.w.kernel.config.ConfigWriter;
import dev.torrivan.w.kernel.config.ModuleConfigs;
import dev.torrivan.w.kernel.config.Problem;
import dev.torrivan.w.kernel.journal.Journal;
import dev.torrivan.w.kernel.placeholder.MiniBridge;
import dev.torrivan.w.kernel.placeholder.PapiBridge;
import dev.torrivan.w.kernel.placeholder.Placeholders;
import dev.torrivan.w.kernel.storage.SqliteStorage;
import dev.torrivan.w.kernel.studio.StudioBridge;
import dev.torrivan.w.kernel.studio.StudioHttpServer;
import dev.torrivan.w.kernel.text.Messages;
import dev.torrivan.w.kernel.text.ThemeConfig;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.translation.Argument;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The W Kernel runtime: lifecycle, the offered services, module registration,
 * debug guards and the /wplugins command.
 *
 * <p>This class holds no knowledge of any particular module: the kernel's own
 * configuration is supplied by the host through the constructor.
 *
 * @param <C> the kernel host plugin's bundled configuration type
 */
public final class WKernelRuntime<C extends Record> implements WKernel, Listener {

    /** Kernel API version. Semantic versioning, see {@link SemVer#satisfies}. */
    public static final SemVer API_VERSION = SemVer.parse("0.1.0");

    /**
     * The owning plugin: its data folder holds config.yml, theme.yml and w.db, and it is the owner
     * passed to every service, listener and scheduler registration.
     */
    private final JavaPlugin host;
    /** Internal name of the host module, the kernel's own message and journal identity. */
    private final String kernelModuleName;
    /** Default host config, handed to the config handle. */
    private final C defaultConfig;
    /** Derives the debug-guard mode from the loaded host config. */
    private final Function<C, DebugGuard.Mode> guardMode;
    /** Derives the journal retention in days from the host config (0 = keep forever). */
    private final ToIntFunction<C> keepDays;

    /**
     * Keyed by module name, ignoring case, so "Foo" and "foo" share one entry and a second
     * register with the same name replaces the first. The skip-list map keeps /wplugins modules
     * sorted by name and is safe when registration and the listing happen on different threads.
     */
    private final Map<String, Module> modules = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Every field from here to studioBridge stays null until enable assigns it. Callers of the
     * accessors below must not run earlier.
     */
    private DebugGuard guard;
    private ConfigHandle<C> config;
    /**
     * The theme is read from theme.yml. enable reloads it before the messages load, because the
     * messages look up the theme through theme::get.
     */
    private ConfigHandle<ThemeConfig> theme;
    /** Theme-backed: cues are re-read from the theme on every play, so the reload is live. */
    private final SoundService sounds = (who, cue) -> theme.get().play(who, cue);
    private ModuleConfigs moduleConfigs;
    private WScheduler scheduler;
    private SqliteStorage storage;
    private Messages messages;
    private Journal journal;
    private Placeholders placeholders;
    private StudioBridge studioBridge;
    /**
     * Holds the running Studio HTTP server, or null when none runs. studioServe, studioStop and
     * disable each stop it and clear it.
     */
    private StudioHttpServer studioHttp;
    /**
     * Undo actions returned by the placeholder bridges that attached. disable runs them once and
     * then clears the list.
     */
    private final List<Runnable> unhooks = new ArrayList<>();
    /** Children the host adds to /wplugins; they join the tree each time it is built. */
    private final List<LiteralArgumentBuilder<CommandSourceStack>> subcommands = new ArrayList<>();

    /**
     * Only stores its arguments. No file, service or listener is touched until enable.
     */
    public WKernelRuntime(JavaPlugin host, String kernelModuleName, C defaultConfig,
                          Function<C, DebugGuard.Mode> guardMode, ToIntFunction<C> keepDays) {
        this.host = host;
        this.kernelModuleName = kernelModuleName;
        this.defaultConfig = defaultConfig;
        this.guardMode = guardMode;
        this.keepDays = keepDays;
    }

    public void enable() {
        // The guard knows no config file. It asks the current host config
        // on every check: a reload can switch the guard mode live.
        guard = new DebugGuard(() -> guardMode.apply(config.get()), host.getLogger());

        config = new ConfigHandle<>(host.getDataFolder().toPath().resolve("config.yml"), defaultConfig, guard);
        moduleConfigs = new ModuleConfigs(guard);

        // Theme first, then messages: the messages read the theme.
        theme = new ConfigHandle<>(host.getDataFolder().toPath().resolve("theme.yml"), ThemeConfig.DEFAULTS, guard);
        // Theme problems are collected first. The config problems are appended after the messages
        // load, and both sets are logged together.
        List<Problem> problems = new ArrayList<>(theme.reload());

        messages = new Messages(guard, theme::get);
        messages.load(host, kernelModuleName);

        List<Problem> configProblems = config.reload();
        problems.addAll(configProblems);
        problems.forEach(p -> host.getLogger().log(p.isError() ? Level.SEVERE : Level.WARNING, p.toString()));
        // Only an error in the host config triggers the defaults notice. Theme errors are logged
        // but do not print it.
        if (configProblems.stream().anyMatch(Problem::isError)) {
            host.getLogger().severe(log("w-kernel.config.defaults"));
        }

        scheduler = new PaperWScheduler(host);
        // The database file sits in the plugin's data folder. describe() completes later, so the
        // ready or failed line is logged whenever the backend finishes.
        storage = new SqliteStorage(host.getDataFolder().toPath().resolve("w.db"), host.getLogger());
        // Report the storage backend once it is ready.
        storage.describe().whenComplete((what, error) -> {
            if (error != null) {
                host.getLogger().log(Level.SEVERE, log("w-kernel.storage.failed"), error);
            } else {
                host.getLogger().info(log("w-kernel.storage.ready", Argument.string("what", what)));
            }
        });

        journal = new Journal(storage, Clock.systemUTC());
        // A failure here is only logged. enable still continues, and the journal object is still
        // registered as a service.
        journal.ready().whenComplete((ran, error) -> {
            if (error != null) {
                host.getLogger().log(Level.SEVERE, log("w-kernel.journal.failed"), error);
            }
        });

        // The bridge gets the same config handle and module configs that reloadNow reloads, so a
        // Studio patch and a reload see the same state.
        studioBridge = new StudioBridge(host, kernelModuleName, config, moduleConfigs, storage, journal);

        // Enforce retention in the background, once a day.
        host.getServer().getAsyncScheduler()
            .runAtFixedRate(host, t -> prune(), 1, TimeUnit.DAYS.toMinutes(1), TimeUnit.MINUTES);

        // Services are published at Normal priority under their API interfaces. Other plugins can
        // then look up WKernel, messages, journal and placeholders without depending on this
        // class.
        host.getServer().getServicesManager().register(WKernel.class, this, host, ServicePriority.Normal);
        host.getServer().getServicesManager().register(MessageService.class, messages, host, ServicePriority.Normal);
        host.getServer().getServicesManager().register(JournalService.class, journal, host, ServicePriority.Normal);
        placeholders = new Placeholders();
        host.getServer().getServicesManager()
            .register(PlaceholderService.class, placeholders, host, ServicePriority.Normal);

        // The bridges attach only if their target plugin is enabled.
        if (host.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            unhooks.add(PapiBridge.register(host, placeholders));
        }
        if (host.getServer().getPluginManager().isPluginEnabled("MiniPlaceholders")) {
            unhooks.add(MiniBridge.register(host, placeholders));
        }

        // Registers onServerLoad and onPluginDisable.
        host.getServer().getPluginManager().registerEvents(this, host);
        // The command tree is built inside the COMMANDS lifecycle handler. Subcommands added by
        // the host before that event fires are part of the tree, and "wp" is registered as an
        // alias.
        host.getLifecycleManager().registerEventHandler(
            LifecycleEvents.COMMANDS,
            event -> event.registrar().register(command(), "WPlugins version, modules and reload", List.of("wp")));
    }

    /**
     * Each step checks for null or works on a list, so disable is harmless after an enable that
     * stopped partway. The Studio server stops first, then the bridges unhook, then storage and
     * messages close.
     */
    public void disable() {
        if (studioHttp != null) {
            studioHttp.stop();
            studioHttp = null;
        }
        unhooks.forEach(Runnable::run);
        unhooks.clear();
        if (storage != null) {
            storage.close();
        }
        if (messages != null) {
            messages.close();
        }
    }

    /** The loaded host-module config (for the host plugin). */
    public C hostConfig() {
        // Returns whatever the handle holds now. After a reload, this is the new config rather
        // than the one from enable.
        return config.get();
    }

    // --- Journal retention ----------------------------------------------

    private void prune() {
        int days = keepDays.applyAsInt(config.get());
        // Zero means keep forever, so no prune query runs at all.
        if (days == 0) {
            return;
        }
        // For example, with days = 30 the journal prunes entries older than Duration.ofDays(30). A
        // result of 0 deleted rows logs nothing, and an error is logged as SEVERE.
        journal.prune(Duration.ofDays(days)).whenComplete((deleted, error) -> {
            if (error != null) {
                host.getLogger().log(Level.SEVERE, log("w-kernel.journal.prune-failed"), error);
            } else if (deleted > 0) {
                host.getLogger().info(log("w-kernel.journal.pruned",
                    Argument.numeric("count", deleted), Argument.numeric("days", days)));
            }
        });
    }

    // --- Plugin lifecycle (listener methods) -----------------------------

    /** Renders a translatable message as plain text for the logger. */
    private static String log(String key, ComponentLike... args) {
        // Builds a translatable component and flattens it through Messages.plain, so log lines use
        // the same keys as chat messages.
        return Messages.plain(Component.translatable(key, args));
    }

    @EventHandler
    public void onServerLoad(ServerLoadEvent event) {
        // The guard starts checking only from server load on. Its mode is re-read from the config
        // on every check, so the mode read below is used only for the startup log line.
        guard.arm();
        DebugGuard.Mode mode = guardMode.apply(config.get());
        if (mode != DebugGuard.Mode.OFF) {
            host.getLogger().info(log("w-kernel.guard.on", Argument.string("mode", mode.name().toLowerCase())));
        }
    }

    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        // Plugin instances are compared by identity. When the host itself disables, its own
        // registrations are skipped.
        if (event.getPlugin() == host) {
            return; // our own disable: the services go away with the plugin anyway
        }
        // Drops the disabling plugin's module entry, messages, configs and placeholders, all
        // looked up by that plugin. A module registered under a name that differs from its plugin
        // name keeps its map entry.
        modules.remove(event.getPlugin().getName());
        messages.unload(event.getPlugin());
        moduleConfigs.unload(event.getPlugin());
        placeholders.unload(event.getPlugin());
    }

    // --- WKernel ---------------------------------------------------------

    @Override
    public SemVer apiVersion() {
        return API_VERSION;
    }

    @Override
    public void register(Plugin module, String apiRange) throws IncompatibleModuleException {
        // Uses the plugin's own name and its version from the plugin meta.
        register(module.getName(), module.getPluginMeta().getVersion(), apiRange);
    }

    @Override
    public void register(String name, String version, String apiRange) throws IncompatibleModuleException {
        // The range is checked before the module is stored. An incompatible module throws and
        // never appears in the module list.
        checkRange(API_VERSION, name + " " + version, name, apiRange);
        // The range is stored trimmed, so /wplugins modules shows it without surrounding spaces.
        modules.put(name, new Module(name, version, apiRange.trim()));
    }

    /**
     * The kernel's side of the version handshake, as a pure function: does
     * {@code kernel} satisfy {@code name}'s {@code apiRange}? {@code who} is
     * the module's display name for the messages. If not, the exception says
     * whether the kernel or the module needs an update.
     *
     * @throws IncompatibleModuleException when the range is invalid or does not match
     */
    public static void checkRange(SemVer kernel, String who, String name, String apiRange)
            throws IncompatibleModuleException {
        // Holds the lowest version the range names, found only after the range has failed to
        // match.
        SemVer min;
        try {
            // An IllegalArgumentException from satisfies or from parsing the minimum is rethrown
            // as an invalid-range error carrying the parser's message.
            if (kernel.satisfies(apiRange)) {
                return;
            }
            // Drops the first character of the trimmed range and parses the rest as a version. For
            // example, if 0.1.0 does not satisfy "^0.2.0", min becomes 0.2.0.
            min = SemVer.parse(apiRange.trim().substring(1));
        } catch (IllegalArgumentException e) {
            throw new IncompatibleModuleException(who + " declares an invalid w-api range: " + e.getMessage());
        }
        // With kernel 0.1.0 and min 0.2.0, compareTo is negative, so the kernel needs the update.
        // When the kernel is at or above min but still outside the range, the module is told to
        // rebuild for this kernel's version.
        String fix = kernel.compareTo(min) < 0
            ? "update the W Kernel to " + min + " or newer"
            : "update " + name + " to a build made for w-api " + kernel;
        throw new IncompatibleModuleException(who + " needs w-api " + apiRange.trim()
            + ", but this W Kernel provides " + kernel + "; " + fix + ".");
    }

    @Override
    public WScheduler scheduler() {
        return scheduler;
    }

    @Override
    public WStorage storage() {
        return storage;
    }

    @Override
    public ConfigService config() {
        return moduleConfigs;
    }

    @Override
    public MessageService messages() {
        return messages;
    }

    @Override
    public JournalService journal() {
        return journal;
    }

    @Override
    public PlaceholderService placeholders() {
        return placeholders;
    }

    @Override
    public SoundService sounds() {
        return sounds;
    }

    @Override
    public void assertOffTickThread(String what) {
        // Both guard checks delegate to the guard built in enable. Whether they act depends on its
        // mode and on whether onServerLoad has armed it.
        guard.assertOffTickThread(what);
    }

    @Override
    public void assertOwns(Location location, String what) {
        guard.assertOwns(location, what);
    }

    /** The concrete placeholder store. */
    public Placeholders placeholderStore() {
        return placeholders;
    }

    /** The live Studio bridge. */
    public StudioBridge studioBridge() {
        return studioBridge;
    }

    // --- /wplugins -------------------------------------------------------

    /** Adds a child to /wplugins, e.g. the bundle's setup; call it during enable. */
    public void addSubcommand(LiteralArgumentBuilder<CommandSourceStack> command) {
        // Builders are stored, not built. command() attaches each one to the root every time it
        // runs, in the order they were added.
        subcommands.add(command);
    }

    private LiteralCommandNode<CommandSourceStack> command() {
        // Everything under studio also needs w.kernel.studio on top of the root's w.kernel.version
        // requirement. "file" accepts a quoted string, and "id" accepts a single word.
        var studio = Commands.literal("studio")
            .requires(permission("w.kernel.studio"))
            .then(Commands.literal("export")
                .executes(this::studioExport))
            .then(Commands.literal("preview")
                .then(Commands.argument("file", StringArgumentType.string())
                    .executes(this::studioPreview)))
            .then(Commands.literal("apply")
                .then(Commands.argument("file", StringArgumentType.string())
                    .executes(this::studioApply)))
            .then(Commands.literal("rollback")
                .then(Commands.argument("id", StringArgumentType.word())
                    .executes(this::studioRollback)))
            .then(Commands.literal("serve")
                .executes(ctx -> studioServe(ctx.getSource().getSender(),
                    38100))
                .then(Commands.argument("port", IntegerArgumentType.integer(1024, 65535))
                    .executes(ctx -> studioServe(ctx.getSource().getSender(),
                        IntegerArgumentType.getInteger(ctx, "port")))))
            .then(Commands.literal("stop")
                .executes(this::studioStop));

        // Bare /wplugins and /wplugins version both run version(). modules and reload each need
        // their own permission in addition to the root's.
        var root = Commands.literal("wplugins")
            .requires(permission("w.kernel.version"))
            .executes(this::version)
            .then(Commands.literal("version").executes(this::version))
            .then(Commands.literal("modules")
                .requires(permission("w.kernel.modules"))
                .executes(this::modules))
            .then(Commands.literal("reload")
                .requires(permission("w.kernel.reload"))
                .executes(this::reload))
            .then(studio);
        subcommands.forEach(root::then);
        return root.build();
    }

    // --- Studio actions --------------------------------------------------

    private int studioExport(CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();
        // Only scheduling happens on the command thread. The result message is sent from whatever
        // thread completes the export future.
        scheduler.runAsync(() ->
            studioBridge.exportSnapshotToDisk().whenComplete((path, err) -> {
                if (err != null) {
                    sender.sendMessage(Component.text("Studio export failed: " + err.getMessage(), NamedTextColor.RED));
                } else {
                    sender.sendMessage(Component.translatable("w-kernel.studio.exported",
                        Argument.string("path", path.toString())));
                }
            }));
        return Command.SINGLE_SUCCESS;
    }

    private int studioPreview(CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();
        String fileArg = StringArgumentType.getString(ctx, "file");
        // The file is resolved, read and previewed off the command thread. Only preview messages
        // are sent, and nothing is written.
        scheduler.runAsync(() -> {
            // A path escaping the studio directory becomes a sentinel name inside it. It is
            // normally not a regular file, so the sender gets the patch-missing message.
            Path file = resolvePatchFile(fileArg);
            if (!Files.isRegularFile(file)) {
                sender.sendMessage(Component.translatable("w-kernel.studio.patch-missing",
                        Argument.string("path", file.toString())));
                return;
            }
            try {
                StudioBridge.PatchPlan plan = studioBridge.previewPatch(
                        Files.readString(file, StandardCharsets.UTF_8));
                // Errors stop the preview before any diffs are shown. An ok plan with no diffs
                // reports no changes instead of an empty list.
                if (!plan.ok()) {
                    plan.errors().forEach(e -> sender.sendMessage(Component.text("ERROR: " + e, NamedTextColor.RED)));
                    return;
                }
                if (plan.diffs().isEmpty()) {
                    sender.sendMessage(Component.translatable("w-kernel.studio.no-changes"));
                    return;
                }
                sender.sendMessage(Component.text("Studio preview (" + plan.diffs().size() + " change(s)):", NamedTextColor.GOLD));
                for (StudioBridge.FieldDiff d : plan.diffs()) {
                    // Each change is printed as module.path: before -> after.
                    sender.sendMessage(Component.text("  " + d.module() + "." + d.path() + ": " + d.before() + " -> " + d.after(), NamedTextColor.GRAY));
                }
            } catch (IOException e) {
                sender.sendMessage(Component.text("Could not read patch: " + e.getMessage(), NamedTextColor.RED));
            }
        });
        return Command.SINGLE_SUCCESS;
    }

    private int studioApply(CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();
        String fileArg = StringArgumentType.getString(ctx, "file");
        scheduler.runAsync(() -> {
            Path file = resolvePatchFile(fileArg);
            if (!Files.isRegularFile(file)) {
                sender.sendMessage(Component.translatable("w-kernel.studio.patch-missing",
                        Argument.string("path", file.toString())));
                return;
            }
            try {
                // The reload callback is handed to the bridge, so after it writes the patch it can
                // reload the configs and record the journal entry through reloadNow.
                StudioBridge.ApplyResult res = studioBridge.applyPatch(
                        Files.readString(file, StandardCharsets.UTF_8),
                        sender, () -> reloadNow(sender));
                // An ok result without a rollback id is treated as "nothing changed". Otherwise
                // the id is shown so the sender can pass it to /wplugins studio rollback.
                if (!res.ok()) {
                    res.errors().forEach(e -> sender.sendMessage(Component.text("ERROR: " + e, NamedTextColor.RED)));
                } else if (res.rollbackId() == null) {
                    sender.sendMessage(Component.translatable("w-kernel.studio.no-changes"));
                } else {
                    sender.sendMessage(Component.translatable("w-kernel.studio.applied",
                        Argument.numeric("count", res.diffs().size()),
                        Argument.string("id", res.rollbackId())));
                }
            } catch (IOException e) {
                sender.sendMessage(Component.text("Could not read patch: " + e.getMessage(), NamedTextColor.RED));
            }
        });
        return Command.SINGLE_SUCCESS;
    }

    private int studioRollback(CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();
        String id = StringArgumentType.getString(ctx, "id");
        scheduler.runAsync(() -> {
            // An empty error list means the rollback succeeded. Each error is sent on its own red
            // line.
            List<String> errs = studioBridge.rollback(id, sender, () -> reloadNow(sender));
            if (!errs.isEmpty()) {
                errs.forEach(e -> sender.sendMessage(Component.text("ERROR: " + e, NamedTextColor.RED)));
            } else {
                sender.sendMessage(Component.translatable("w-kernel.studio.rolled-back",
                        Argument.string("id", id)));
            }
        });
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Runs on the command thread. Any running server is stopped before a new one starts, so at
     * most one is held in studioHttp.
     */
    private int studioServe(CommandSender sender, int port) {
        if (studioHttp != null) {
            studioHttp.stop();
            studioHttp = null;
        }
        try {
            // The server gets the sender and a reload callback bound to that sender, so reloads it
            // triggers report to whoever started it.
            StudioHttpServer srv = new StudioHttpServer(studioBridge, sender, () -> reloadNow(sender), port);
            srv.start();
            // Assigned only after start() succeeds. If start throws an IOException, studioHttp
            // stays null.
            studioHttp = srv;
            // The message shows the port the server reports and the access token it generated.
            sender.sendMessage(Component.translatable("w-kernel.studio.serving",
                Argument.numeric("port", srv.port()),
                Argument.string("token", srv.token())));
        } catch (IOException e) {
            sender.sendMessage(Component.text("Could not start Studio bridge: " + e.getMessage(), NamedTextColor.RED));
        }
        return Command.SINGLE_SUCCESS;
    }

    private int studioStop(CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();
        if (studioHttp == null) {
            sender.sendMessage(Component.translatable("w-kernel.studio.not-running"));
            return Command.SINGLE_SUCCESS;
        }
        studioHttp.stop();
        studioHttp = null;
        sender.sendMessage(Component.translatable("w-kernel.studio.stopped"));
        return Command.SINGLE_SUCCESS;
    }

    /** Resolve a patch path confined to the studio dir (rejects ../ traversal). */
    private Path resolvePatchFile(String arg) {
        // The base is made absolute and normalized so that startsWith compares like with like.
        Path base = studioBridge.studioDir().toAbsolutePath().normalize();
        Path resolved = base.resolve(arg).normalize();
        // For example, with base /data/studio, "a/b.json" resolves to /data/studio/a/b.json and is
        // kept. "../x.json" normalizes to /data/x.json, falls outside base and is replaced by the
        // sentinel.
        if (!resolved.startsWith(base)) {
            return base.resolve("__invalid_traversal__");
        }
        return resolved;
    }

    private static Predicate<CommandSourceStack> permission(String node) {
        // Checked whenever Brigadier evaluates the node's requirement against the source's sender.
        return source -> source.getSender().hasPermission(node);
    }

    private int version(CommandContext<CommandSourceStack> ctx) {
        // The kernel version comes from the plugin meta, the API version is the constant, and the
        // server part joins the server name and Minecraft version.
        ctx.getSource().getSender().sendMessage(Component.translatable("w-kernel.version",
            Argument.string("kernel", host.getPluginMeta().getVersion()),
            Argument.string("api", API_VERSION.toString()),
            Argument.string("server", host.getServer().getName() + " " + host.getServer().getMinecraftVersion())));
        return Command.SINGLE_SUCCESS;
    }

    private int modules(CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();
        // When no module is registered, the "none" line is sent and the loop below sends nothing
        // more.
        if (modules.isEmpty()) {
            sender.sendMessage(Component.translatable("w-kernel.modules.none"));
        }
        // The lines come out sorted by name, ignoring case, as the map orders them.
        modules.values().forEach(m -> sender.sendMessage(Component.translatable("w-kernel.modules.line",
            Argument.string("name", m.name()),
            Argument.string("version", m.version()),
            Argument.string("range", m.apiRange()))));
        return Command.SINGLE_SUCCESS;
    }

    private int reload(CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();
        // The reload runs off the command thread. Its returned future is not awaited here.
        scheduler.runAsync(() -> reloadNow(sender));
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Reloads the host, module and theme configs and the messages, reports
     * the problems to the log and the sender, and records the reload in the
     * journal. Completes with the journal entry's id.
     */
    public CompletableFuture<Long> reloadNow(CommandSender sender) {
        // The pre-reload config is captured so the journal entry can hold both the old and the new
        // host config.
        C before = config.get();
        // The order is host config, module configs, theme, then messages, so the messages reload
        // against the new theme.
        List<Problem> problems = new ArrayList<>(config.reload());
        problems.addAll(moduleConfigs.reloadAll());
        problems.addAll(theme.reload());
        // Computed before the message problems are added. A message error is still logged and
        // sent, but it never turns the summary into "failed".
        boolean degraded = problems.stream().anyMatch(Problem::isError);
        problems.addAll(messages.reloadAll());

        Component summary = Component.translatable(degraded ? "w-kernel.reload.failed" : "w-kernel.reload.done");
        problems.forEach(p -> {
            host.getLogger().log(p.isError() ? Level.SEVERE : Level.WARNING, p.toString());
            sender.sendMessage(Component.translatable(p.isError() ? "w-kernel.reload.error" : "w-kernel.reload.warning",
                Argument.string("problem", p.toString())));
        });
        host.getLogger().info(sender.getName() + ": " + Messages.plain(summary));
        sender.sendMessage(summary);
        // Plays the "error" or "success" cue from the freshly reloaded theme through the sounds
        // field.
        sounds.play(sender, degraded ? "error" : "success");

        // Record the reload with the host config before and after.
        JournalEvent event = new JournalEvent("kernel.reload", JournalEvent.Actor.sender(sender), null,
            "/wplugins reload", ConfigWriter.json(before).toString(), ConfigWriter.json(config.get()).toString());
        // Returns the whenComplete future, so a caller still sees a journal failure, while it is
        // also logged here as a warning.
        return journal.record(kernelModuleName, event).whenComplete((id, error) -> {
            // Reporting, never aborting: the reload already happened.
            if (error != null) {
                host.getLogger().log(Level.WARNING, log("w-kernel.journal.record-failed", Argument.string("type", event.type())), error);
            }
        });
    }

    /**
     * One row of the module list: the name as registered, the declared version and the trimmed
     * w-api range.
     */
    private record Module(String name, String version, String apiRange) {
    }
}
