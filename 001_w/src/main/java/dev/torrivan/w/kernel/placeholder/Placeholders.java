package dev.torrivan.w.kernel.placeholder;

import dev.torrivan.w.api.PlaceholderService;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/**
 * The placeholder registry, and the {@link PlaceholderService} every module
 * sees. The registered owner is remembered so {@link #unload} can retract
 * one module's placeholders without touching the others.
 */
public final class Placeholders implements PlaceholderService {
    /**
     * Allows 1 to 64 lowercase letters, digits or _. Uppercase letters and hyphens are rejected,
     * not rewritten.
     */
    private static final Pattern NAME = Pattern.compile("[a-z0-9_]{1,64}");

    private record Entry(Plugin owner, Placeholder placeholder) {}

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private volatile Runnable changed = () -> {};

    @Override
    public void register(Plugin module, String name, Placeholder placeholder) {
        register(module, module.getName(), name, placeholder);
    }

    @Override
    public void register(Plugin owner, String moduleName, String name, Placeholder placeholder) {
        if (name == null || !NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("placeholder name \"" + name
                    + "\" must be lowercase letters, digits or _");
        }
        // Module "w-afk" with name "time" gives key "afk_time". Registering the same key again
        // replaces the earlier entry and its owner.
        entries.put(prefix(moduleName) + "_" + name, new Entry(owner, placeholder));
        changed.run();
    }

    /**
     * A module's placeholder prefix: its name, lowercased, with the {@code w-} marker dropped, so
     * {@code w-afk} becomes {@code afk}. Characters other than letters, digits and {@code _} become {@code _}.
     */
    static String prefix(Plugin module) {
        return prefix(module.getName());
    }

    static String prefix(String moduleName) {
        String name = moduleName.toLowerCase(Locale.ROOT);
        // Lowercasing comes first, so "W-Afk" also becomes "afk". Only a leading marker is
        // dropped.
        return (name.startsWith("w-") ? name.substring(2) : name).replaceAll("[^a-z0-9_]", "_");
    }

    public void unload(Plugin module) {
        // Owners are compared by identity, and the listener runs only if something was removed.
        if (entries.values().removeIf(e -> e.owner() == module)) changed.run();
    }

    void onChange(Runnable changed) {
        // Only one listener is kept; a later call replaces the earlier one.
        this.changed = changed;
    }

    /**
     * Returns a sorted copy, giving callers a stable order that later registrations do not change.
     */
    Map<String, Placeholder> all() {
        var out = new TreeMap<String, Placeholder>();
        entries.forEach((key, e) -> out.put(key, e.placeholder()));
        return out;
    }

    /** Resolves <code>w_&lt;name&gt;</code> forms. Longest name wins, so
     *  <code>w_afk_time_raw</code> is the {@code afk_time_raw} entry, not
     *  {@code afk_time} with an {@code _raw} argument. {@code null} means
     *  "no such placeholder". */
    public String resolve(OfflinePlayer player, String params) {
        Entry exact = entries.get(params);
        if (exact != null) return exact.placeholder().value(player, "");
        String best = null;
        // With keys afk_time and afk_time_raw, "afk_time_raw_5" picks afk_time_raw with the
        // argument "5".
        for (String key : entries.keySet()) {
            if (params.startsWith(key + "_")
                    && (best == null || key.length() > best.length())) {
                best = key;
            }
        }
        // The entry is read again because it may have been unloaded since the scan; that case
        // yields null.
        Entry entry = best == null ? null : entries.get(best);
        return entry == null ? null : entry.placeholder()
                .value(player, params.substring(best.length() + 1));
    }
}
