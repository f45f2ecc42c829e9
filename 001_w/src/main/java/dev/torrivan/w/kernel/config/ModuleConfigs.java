/*
 * Opens config handles for modules and keeps them in one list for listing, bulk reload and removal
 * by owning plugin. Each open resolves the target path, loads the file once, logs every problem to
 * the owner's logger and registers the handle. The list is a CopyOnWriteArrayList, so entries and
 * reloadAll iterate a snapshot while other calls add or remove handles.
 */
package dev.torrivan.w.kernel.config;

import dev.torrivan.w.api.ConfigService;
import dev.torrivan.w.kernel.DebugGuard;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * Hands out {@link ConfigHandle}s and remembers which module each belongs to, so unloading the
 * module detaches its configs.
 */
public final class ModuleConfigs implements ConfigService {

    /**
     * Public view of a registration, without the owning plugin.
     */
    public record Entry(String moduleName, ConfigHandle<?> handle) {
    }

    private record Opened(Plugin owner, String moduleName, ConfigHandle<?> handle) {
    }

    private final DebugGuard guard;
    private final List<Opened> opened = new CopyOnWriteArrayList<>();

    public ModuleConfigs(DebugGuard guard) {
        this.guard = guard;
    }

    @Override
    public <R extends Record> Config<R> open(Plugin module, String file, R defaults) {
        return open(module, module.getName(), file, defaults);
    }

    @Override
    public <R extends Record> Config<R> open(Plugin owner, String moduleName, String file, R defaults) {
        // A config counts as bundled when the module name differs from the owner plugin's name,
        // ignoring case. Example: owner "W" opening "settings.yml" for "W-Economy" gives folder
        // "economy", a path under W's data folder at economy/settings.yml, and the label
        // "W/economy/settings.yml".
        boolean bundled = !owner.getName().equalsIgnoreCase(moduleName);
        String folder = moduleName.toLowerCase(Locale.ROOT);
        if (folder.startsWith("w-")) {
            folder = folder.substring(2);
        }
        Path target = bundled ? owner.getDataFolder().toPath().resolve(folder).resolve(file)
                : owner.getDataFolder().toPath().resolve(file);
        String label = bundled ? owner.getName() + "/" + folder + "/" + file : moduleName + "/" + file;
        ConfigHandle<R> handle = new ConfigHandle<>(target, label, defaults, guard);
        // The file is loaded here, before the handle is returned. The handle is registered and
        // returned even when errors were reported.
        List<Problem> problems = handle.reload();
        problems.forEach(p -> owner.getLogger().log(p.isError() ? Level.SEVERE : Level.WARNING, p.toString()));
        if (problems.stream().anyMatch(Problem::isError)) {
            owner.getLogger().severe(label + " has errors, so " + moduleName + " is using its defaults until they are fixed.");
        }
        opened.add(new Opened(owner, moduleName, handle));
        return handle;
    }

    public List<Entry> entries() {
        return opened.stream().map(o -> new Entry(o.moduleName(), o.handle())).toList();
    }

    /** Reloads every open config, returning all problems. */
    public List<Problem> reloadAll() {
        List<Problem> problems = new ArrayList<>();
        // Problems are collected for the caller and not logged here.
        for (Opened o : opened) {
            problems.addAll(o.handle().reload());
        }
        return problems;
    }

    /** Detaches the configs opened by the given module. */
    public void unload(Plugin module) {
        // Matching is by identity, so every handle this plugin opened is dropped, including
        // bundled ones opened for other module names.
        opened.removeIf(o -> o.owner() == module);
    }
}
