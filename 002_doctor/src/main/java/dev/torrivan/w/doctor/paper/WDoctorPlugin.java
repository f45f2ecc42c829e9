/*
 * Paper plugin that loads the config and the Knowledge Base when enabled, registers the /wdoctor
 * command tree, and runs scans, audits, support bundles and KB refreshes on the async scheduler.
 * The active KB sits in an atomic reference that refreshKb can swap at any moment, so each task
 * reads it once into a local. One atomic flag lets only one scan run at a time across command,
 * first-start and support paths. The last summary and report path are published through atomic
 * references for the report and support commands. onEnable loads config and KB before the commands
 * and the ServerLoadEvent handler that read them are registered.
 */
package dev.torrivan.w.doctor.paper;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.LiteralCommandNode;

import dev.torrivan.w.doctor.kb.KbFetcher;
import dev.torrivan.w.doctor.kb.KbSigner;
import dev.torrivan.w.doctor.kb.KnowledgeBase;
import dev.torrivan.w.doctor.kb.PlatformIndex;
import dev.torrivan.w.doctor.model.ConfigFinding;
import dev.torrivan.w.doctor.model.JarReport;
import dev.torrivan.w.doctor.model.ScanSummary;
import dev.torrivan.w.doctor.scan.ConfigAuditor;
import dev.torrivan.w.doctor.scan.LinkCheck;
import dev.torrivan.w.doctor.scan.Platform;
import dev.torrivan.w.doctor.scan.Reports;
import dev.torrivan.w.doctor.scan.Scanner;
import dev.torrivan.w.doctor.support.SupportBundle;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Paper entry point for WDoctor. Registers {@code /wdoctor} (alias {@code wdoc}).
 * The first-start scan fires once after {@link org.bukkit.event.server.ServerLoadEvent}
 * plus a configurable async delay (default 60s). Scans, Knowledge Base work and
 * config writes run on async schedulers.
 */
public class WDoctorPlugin extends JavaPlugin implements Listener {

    /**
     * The ISO date (year-month-day) prefixes report and support file names, so a repeat on the
     * same day reuses the same name.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ISO_LOCAL_DATE;

    /**
     * Set in onEnable and never null afterwards, because a read failure falls back to defaults.
     */
    private WDoctorConfig config;
    /**
     * Stays null when the jar has no key resource or it fails to decode; then the cached KB is
     * ignored, the bundled KB loads unverified and refreshKb declines to fetch.
     */
    private PublicKey pinnedKey;
    /**
     * Null when neither a bundled nor a cached KB could be loaded; every reader here checks for
     * that.
     */
    private final AtomicReference<KnowledgeBase> activeKb = new AtomicReference<>();

    /**
     * Set together with lastReportPath by runScan once both report files are written.
     */
    private final AtomicReference<ScanSummary> lastSummary = new AtomicReference<>();
    private final AtomicReference<String> lastReportPath = new AtomicReference<>();
    /**
     * startScan takes this flag, and the first-start scan and the support command take it through
     * scanIfIdle, so only one scan runs at a time.
     */
    private final AtomicBoolean scanning = new AtomicBoolean(false);

    @Override
    public void onEnable() {
        // Config is loaded first because the fetch schedule and the status line below read it.
        Path data = getDataFolder().toPath();
        try {
            config = WDoctorConfig.load(data.resolve("config.yml"));
        } catch (IOException e) {
            getLogger().warning("Could not read plugins/WDoctor/config.yml, using defaults: " + e.getMessage());
            config = WDoctorConfig.defaults();
        }

        // Pinned KB key, then bundled and cached Knowledge Base.
        loadPinnedKeyAndKb(data);

        // Registers this class as a listener so onServerLoad receives ServerLoadEvent.
        getServer().getPluginManager().registerEvents(this, this);
        getLifecycleManager().registerEventHandler(
                LifecycleEvents.COMMANDS,
                event -> event.registrar().register(
                        command(),
                        "WDoctor upgrade readiness scanner",
                        List.of("wdoc")));

        // The daily fetch is scheduled only if it is enabled at enable time; /wdoctor kb on or off
        // later only saves the flag. The first run comes after one hour, then every 24 hours.
        if (config.kbFetch()) {
            getServer().getAsyncScheduler().runAtFixedRate(this,
                    task -> refreshKb(getServer().getConsoleSender()),
                    1, 24, TimeUnit.HOURS);
        }
        getLogger().info("WDoctor " + getPluginMeta().getVersion() + " enabled (" + kbStatusLine() + ").");
    }

    /** Runs the first-start scan once, after the server is loaded plus the configured delay. */
    @EventHandler
    public void onServerLoad(ServerLoadEvent event) {
        // The flag is saved so the scan runs once per install; it is set even when scanIfIdle
        // skipped because another scan held the flag.
        if (!config.firstStartScanDone()) {
            int delay = config.firstStartDelaySeconds();
            getServer().getAsyncScheduler().runDelayed(this, task -> {
                // A command-started scan already running stands in for this one.
                scanIfIdle(getServer().getConsoleSender(), true);
                config.setFirstStartScanDone(true);
                try {
                    config.save(getDataFolder().toPath().resolve("config.yml"));
                } catch (IOException e) {
                    getLogger().warning("Could not save first-start flag: " + e.getMessage());
                }
            }, Math.max(1, delay), TimeUnit.SECONDS);
        }
    }

    private LiteralCommandNode<CommandSourceStack> command() {
        // Needs operator status or wdoctor.use; the bare command prints the usage line.
        return Commands.literal("wdoctor")
                .requires(src -> src.getSender().isOp() || src.getSender().hasPermission("wdoctor.use"))
                .executes(ctx -> {
                    CommandSender s = ctx.getSource().getSender();
                    s.sendMessage(Component.text(
                            "WDoctor " + getPluginMeta().getVersion()
                                    + " — /wdoctor scan [version] | report | audit | support | kb [on|off|update]",
                            NamedTextColor.GOLD));
                    return 1;
                })
                .then(Commands.literal("scan")
                        .executes(ctx -> startScan(ctx.getSource().getSender(), null))
                        .then(Commands.argument("version", StringArgumentType.word())
                                .executes(ctx -> startScan(ctx.getSource().getSender(),
                                        StringArgumentType.getString(ctx, "version")))))
                .then(Commands.literal("report")
                        .executes(ctx -> showReport(ctx.getSource().getSender())))
                .then(Commands.literal("audit")
                        .executes(ctx -> runAudit(ctx.getSource().getSender())))
                .then(Commands.literal("support")
                        .executes(ctx -> buildSupport(ctx.getSource().getSender())))
                .then(Commands.literal("kb")
                        .executes(ctx -> showKb(ctx.getSource().getSender()))
                        .then(Commands.literal("status")
                                .executes(ctx -> showKb(ctx.getSource().getSender())))
                        .then(Commands.literal("on")
                                .executes(ctx -> setKbFetch(ctx.getSource().getSender(), true)))
                        .then(Commands.literal("off")
                                .executes(ctx -> setKbFetch(ctx.getSource().getSender(), false)))
                        .then(Commands.literal("update")
                                .executes(ctx -> {
                                    CommandSender s = ctx.getSource().getSender();
                                    s.sendMessage(Component.text("[WDoctor] Checking for signed KB update...", NamedTextColor.GRAY));
                                    // The fetch does network I/O, so it runs off the main thread
                                    // while the command returns at once.
                                    getServer().getAsyncScheduler().runNow(this, task -> refreshKb(s));
                                    return 1;
                                })))
                .build();
    }

    // ---- commands ------------------------------------------------------------

    private int startScan(CommandSender sender, String targetVersion) {
        // Lets only one scan run at a time; the support bundle and the first-start scan take the
        // same flag. The finally block below clears the flag even when the scan throws.
        if (!scanning.compareAndSet(false, true)) {
            sender.sendMessage(Component.text("[WDoctor] A scan is already running.", NamedTextColor.YELLOW));
            return 1;
        }
        sender.sendMessage(Component.text("[WDoctor] Scanning plugins/ on a low-priority async thread...", NamedTextColor.GRAY));
        getServer().getAsyncScheduler().runNow(this, task -> {
            // Scheduler threads are pooled and reused, so the old priority is restored in finally
            // instead of leaving the thread lowered.
            int prevPriority = Thread.currentThread().getPriority();
            try {
                // MIN_PRIORITY + 2 is 3 on Java's 1 to 10 scale.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY + 2);
                runScan(sender, targetVersion, false);
            } finally {
                Thread.currentThread().setPriority(prevPriority);
                scanning.set(false);
            }
        });
        return 1;
    }

    /** Runs a scan for the next target here and now, unless another scan holds the flag. */
    private void scanIfIdle(CommandSender sender, boolean firstRun) {
        // Runs the scan on the calling thread, so callers must already be on an async thread; when
        // busy it returns without a message.
        if (!scanning.compareAndSet(false, true)) {
            return;
        }
        try {
            runScan(sender, null, firstRun);
        } finally {
            scanning.set(false);
        }
    }

    /**
     * Full scan pipeline: resolve the target from the running Minecraft version (+ KB roadmap),
     * open the target index (delta when a baseline is available), run Scanner and ConfigAuditor,
     * write reports and notify the sender.
     */
    private void runScan(CommandSender sender, String requestedTarget, boolean firstRun) {
        // The server root is the JVM working directory, and the plugins folder is the parent of
        // this plugin's data folder.
        Path serverRoot = Path.of("").toAbsolutePath().normalize();
        Path pluginsDir = getDataFolder().toPath().toAbsolutePath().normalize().getParent();
        KnowledgeBase kb = activeKb.get();
        String mcVersion = getServer().getMinecraftVersion();
        String baselineLabel = getServer().getName() + " " + mcVersion;
        String targetVersion = requestedTarget;
        // An explicit version argument wins; otherwise the KB's roadmap picks the next target, and
        // with neither the target stays null.
        if (targetVersion == null && kb != null) {
            targetVersion = kb.nextTargetFor(mcVersion).orElse(null);
        }
        try {
            List<JarReport> reports;
            String targetLabel = null;
            // An index exists only when a KB and a target are both present and the KB knows that
            // target.
            PlatformIndex idx = (kb == null || targetVersion == null) ? null : kb.target(targetVersion).orElse(null);
            if (idx != null) {
                // A delta index needs the running server as baseline; a full index stands alone.
                try (Platform baseline = tryOpenServer(serverRoot);
                        Platform target = idx.isDelta() && baseline != null
                                ? Platform.fromDeltaIndex(idx, baseline)
                                : (idx.isDelta() ? null : Platform.fromIndex(idx))) {
                    if (target != null) {
                        LinkCheck link = new LinkCheck(target, baseline);
                        reports = Scanner.scan(pluginsDir, Scanner.Limits.DEFAULT, link, kb);
                        targetLabel = target.label();
                    } else {
                        reports = Scanner.scan(pluginsDir, Scanner.Limits.DEFAULT, null, kb);
                    }
                }
            } else {
                // No target index in the KB: scan without link checking.
                reports = Scanner.scan(pluginsDir, Scanner.Limits.DEFAULT, null, kb);
            }
            // Configs are audited against the target, or against the running version when there is
            // none, plus the running Java feature version such as 21.
            List<ConfigFinding> configFindings = ConfigAuditor.audit(
                    serverRoot, targetVersion != null ? targetVersion : mcVersion, Runtime.version().feature());
            ScanSummary summary = new ScanSummary(
                    baselineLabel,
                    targetLabel,
                    kb == null ? null : kb.serial(),
                    kb != null && kb.measuredAccuracy() != null
                            ? kb.measuredAccuracy()
                            : ScanSummary.DEFAULT_ACCURACY_LINE,
                    reports,
                    configFindings);

            // Write markdown + json under reports/.
            String slug = targetVersion != null ? targetVersion.replaceAll("[^A-Za-z0-9._-]", "_") : "local";
            // The slug keeps only letters, digits, dot, underscore and hyphen, e.g. target "1.21
            // pre" becomes "1.21_pre", and with no target it is "local".
            String baseName = DAY.format(LocalDate.now()) + "_" + slug;
            Path reportsDir = getDataFolder().toPath().resolve("reports");
            Files.createDirectories(reportsDir);
            Path mdFile = reportsDir.resolve(baseName + ".md");
            Path jsonFile = reportsDir.resolve(baseName + ".json");
            Files.writeString(mdFile, Reports.markdown(summary), StandardCharsets.UTF_8);
            Files.writeString(jsonFile, Reports.json(summary), StandardCharsets.UTF_8);
            // The shown path assumes the data folder is plugins/WDoctor.
            String relPath = "plugins/WDoctor/reports/" + baseName + ".md";
            // Published only after both files are written, so the report command never points at a
            // file that failed to save.
            lastSummary.set(summary);
            lastReportPath.set(relPath);

            for (String line : Reports.consoleSummary(summary, relPath)) {
                // Lines starting with ALARM or BLOCKER are red, BROKEN gold, all others gray.
                NamedTextColor color = line.startsWith("ALARM") || line.startsWith("BLOCKER")
                        ? NamedTextColor.RED
                        : (line.startsWith("BROKEN") ? NamedTextColor.GOLD : NamedTextColor.GRAY);
                sender.sendMessage(Component.text("[WDoctor] " + line, color));
            }
            // targetLabel is null whenever no link check ran: no KB, no target, no index for it,
            // or a delta index without a baseline.
            if (targetLabel == null) {
                sender.sendMessage(Component.text("[WDoctor] No newer Paper target in KB yet. WDoctor checked installed dependencies, patterns, and server configs.", NamedTextColor.GRAY));
            }
        } catch (IOException | RuntimeException e) {
            // On failure lastSummary keeps the previous scan's result.
            sender.sendMessage(Component.text("[WDoctor] Scan failed: " + e.getMessage(), NamedTextColor.RED));
            getLogger().warning("Scan failed: " + e.getMessage());
        }
    }

    private static Platform tryOpenServer(Path serverRoot) {
        // Returns null when the server cannot be opened, so runScan falls back to a scan without
        // link checking; runtime exceptions still reach runScan's catch.
        try {
            return Platform.open(serverRoot);
        } catch (IOException e) {
            return null;
        }
    }

    private int showReport(CommandSender sender) {
        // Reprints the cached summary without rescanning, all in gray.
        ScanSummary s = lastSummary.get();
        if (s == null) {
            sender.sendMessage(Component.text("[WDoctor] No scan report yet. Run /wdoctor scan.", NamedTextColor.YELLOW));
            return 1;
        }
        for (String line : Reports.consoleSummary(s, lastReportPath.get())) {
            sender.sendMessage(Component.text("[WDoctor] " + line, NamedTextColor.GRAY));
        }
        return 1;
    }

    private int runAudit(CommandSender sender) {
        // The audit does not take the scanning flag, so it can run while a scan is in progress.
        getServer().getAsyncScheduler().runNow(this, task -> {
            Path serverRoot = Path.of("").toAbsolutePath().normalize();
            KnowledgeBase kb = activeKb.get();
            // Falls back to the fixed target "26.4" when there is no KB or the KB has no next
            // target for this version.
            String target = kb != null
                    ? kb.nextTargetFor(getServer().getMinecraftVersion()).orElse("26.4")
                    : "26.4";
            List<ConfigFinding> findings = ConfigAuditor.audit(serverRoot, target,
                    Runtime.version().feature());
            sender.sendMessage(Component.text("[WDoctor] Host & Paper " + target + " config-merge audit ("
                    + findings.size() + " finding(s)):", NamedTextColor.GOLD));
            if (findings.isEmpty()) {
                sender.sendMessage(Component.text("[WDoctor] No blockers or Paper config-merge issues detected.", NamedTextColor.GREEN));
            } else {
                for (ConfigFinding f : findings) {
                    NamedTextColor c = f.severity() == ConfigFinding.Severity.BLOCKER
                            ? NamedTextColor.RED
                            : (f.severity() == ConfigFinding.Severity.WARN ? NamedTextColor.YELLOW : NamedTextColor.GRAY);
                    sender.sendMessage(Component.text(" - [" + f.severity() + "] " + f.file() + ": "
                            + f.message(), c));
                    sender.sendMessage(Component.text("   Fix: " + f.fix(), NamedTextColor.GRAY));
                }
            }
        });
        return 1;
    }

    private int buildSupport(CommandSender sender) {
        getServer().getAsyncScheduler().runNow(this, task -> {
            ScanSummary summary = lastSummary.get();
            if (summary == null) {
                // Run a fresh scan first so the bundle has a summary, unless one is running.
                scanIfIdle(sender, false);
                // Read again after scanIfIdle; if another scan held the flag and had not yet set a
                // summary, it is still null and the bundle is refused.
                summary = lastSummary.get();
            }
            if (summary == null) {
                sender.sendMessage(Component.text("[WDoctor] Cannot create support bundle without a scan.", NamedTextColor.RED));
                return;
            }
            Path serverRoot = Path.of("").toAbsolutePath().normalize();
            // The bundle is named by the current date under support/.
            Path zip = getDataFolder().toPath().resolve("support")
                    .resolve(DAY.format(LocalDate.now()) + ".zip");
            try {
                SupportBundle.write(serverRoot, zip, summary,
                        getServer().getName() + " " + getServer().getVersion(),
                        System.getProperty("java.version"),
                        System.getProperty("os.name"));
                sender.sendMessage(Component.text("[WDoctor] Redacted support bundle written to "
                        + "plugins/WDoctor/support/" + zip.getFileName()
                        + " (review before sharing; nothing was uploaded).", NamedTextColor.GREEN));
            } catch (IOException e) {
                sender.sendMessage(Component.text("[WDoctor] Failed to write support bundle: "
                        + e.getMessage(), NamedTextColor.RED));
            }
        });
        return 1;
    }

    private int showKb(CommandSender sender) {
        sender.sendMessage(Component.text("[WDoctor] " + kbStatusLine(), NamedTextColor.GRAY));
        return 1;
    }

    private int setKbFetch(CommandSender sender, boolean enabled) {
        // Changed in memory at once so the status line shows it right away; only the save runs
        // async, and the fixed-rate fetch task is neither started nor stopped here.
        config.setKbFetch(enabled);
        getServer().getAsyncScheduler().runNow(this, task -> {
            try {
                config.save(getDataFolder().toPath().resolve("config.yml"));
                sender.sendMessage(Component.text("[WDoctor] Daily signed KB fetch is now "
                        + (enabled ? "ON" : "OFF") + ".",
                        enabled ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
            } catch (IOException e) {
                sender.sendMessage(Component.text("[WDoctor] Failed to save config: " + e.getMessage(),
                        NamedTextColor.RED));
            }
        });
        return 1;
    }

    /**
     * Signed Knowledge Base fetch: downloads latest.json.gz + .sig into plugins/WDoctor/kb/,
     * checked against the pinned public key and current serial, and swaps activeKb when updated.
     */
    private void refreshKb(CommandSender sender) {
        if (pinnedKey == null) {
            sender.sendMessage(Component.text("[WDoctor] No pinned KB public key configured.", NamedTextColor.YELLOW));
            return;
        }
        // With no KB the serial is -1, so the fetcher compares any fetched KB against -1.
        long serial = activeKb.get() == null ? -1L : activeKb.get().serial();
        Path kbDir = getDataFolder().toPath().resolve("kb");
        try {
            KbFetcher fetcher = new KbFetcher(getPluginMeta().getVersion());
            KbFetcher.FetchResult res = fetcher.fetch(
                    config.kbUrl(), pinnedKey, serial,
                    kbDir.resolve("latest.json.gz"), kbDir.resolve("latest.json.gz.sig"));
            // activeKb is swapped only on an update; the fetcher's message is shown in either
            // case.
            if (res.updated()) {
                activeKb.set(res.kb());
            }
            sender.sendMessage(Component.text("[WDoctor] " + res.message(), NamedTextColor.GREEN));
        } catch (Exception e) {
            // Any exception, network or verification, is reported as a skipped or failed check,
            // and the current KB stays active.
            sender.sendMessage(Component.text("[WDoctor] KB update check skipped/failed: "
                    + e.getMessage(), NamedTextColor.YELLOW));
        }
    }

    // ---- KB bootstrap --------------------------------------------------------

    private void loadPinnedKeyAndKb(Path dataDir) {
        // Pinned public key resource from the plugin jar.
        try (InputStream keyStream = getResource("kb/wdoctor-kb-public.pem")) {
            // A missing key resource leaves pinnedKey null silently; decode errors are logged.
            if (keyStream != null) {
                pinnedKey = KbSigner.decodePublicKey(
                        new String(keyStream.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            getLogger().warning("Could not load pinned KB public key: " + e.getMessage());
        }
        // Bundled baseline KB (verified against the pinned key when both are present).
        KnowledgeBase bundled = loadBundledKb();
        if (bundled != null) {
            activeKb.set(bundled);
        }
        // A cached update from an earlier fetch is re-verified against the pinned key
        // and the current serial before it replaces the bundled baseline.
        Path diskGz = dataDir.resolve("kb/latest.json.gz");
        Path diskSig = dataDir.resolve("kb/latest.json.gz.sig");
        if (pinnedKey != null && Files.isRegularFile(diskGz) && Files.isRegularFile(diskSig)) {
            // The serial of the bundled KB, or -1 with none, is the minimum a cached KB must pass
            // to replace it.
            long minSerial = activeKb.get() == null ? -1L : activeKb.get().serial();
            try {
                KnowledgeBase verified = KbSigner.verifyAndLoad(
                        Files.readAllBytes(diskGz),
                        Files.readString(diskSig, StandardCharsets.UTF_8),
                        pinnedKey,
                        minSerial);
                activeKb.set(verified);
            } catch (IOException e) {
                // The bundled KB, if any, stays active when the cached copy fails to load or
                // verify.
                getLogger().warning("Ignoring cached KB on disk: " + e.getMessage());
            }
        }
    }

    private KnowledgeBase loadBundledKb() {
        try (InputStream gz = getResource("kb/bundled.json.gz");
                InputStream sig = getResource("kb/bundled.json.gz.sig")) {
            // With no bundled data there is no KB; the signature stream is not needed then.
            if (gz == null) return null;
            byte[] bytes = gz.readAllBytes();
            if (pinnedKey != null && sig != null) {
                return KbSigner.verifyAndLoad(bytes, new String(sig.readAllBytes(), StandardCharsets.UTF_8),
                        pinnedKey, -1L);
            }
            // No pinned key or signature available: load unverified.
            return KnowledgeBase.fromGzipBytes(bytes);
        } catch (Exception e) {
            // Any failure leaves activeKb empty unless a cached KB loads afterwards.
            getLogger().warning("Could not load bundled KB: " + e.getMessage());
            return null;
        }
    }

    private String kbStatusLine() {
        KnowledgeBase kb = activeKb.get();
        // Lists the serial, generation time and target versions, e.g. "KB serial 7 (..., targets:
        // [...])", followed by the auto-fetch state.
        String loaded = kb == null
                ? "no KB loaded"
                : "KB serial " + kb.serial() + " (" + kb.generatedAt() + ", targets: " + kb.targets().keySet() + ")";
        return loaded + " · auto-fetch: " + (config.kbFetch() ? "ON" : "OFF");
    }
}
