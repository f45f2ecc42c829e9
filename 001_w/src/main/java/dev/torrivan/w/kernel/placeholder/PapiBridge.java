/*
 * Adapts PlaceholderAPI's expansion contract to the shared registry: register builds one bridge,
 * registers it, and hands back its unregister as the teardown action, while each request is
 * forwarded to Placeholders.resolve.
 */
package dev.torrivan.w.kernel.placeholder;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/**
 * Publishes the {@code w} expansion into PlaceholderAPI.
 */
public final class PapiBridge extends PlaceholderExpansion {
    private final Plugin kernel;
    private final Placeholders placeholders;

    PapiBridge(Plugin kernel, Placeholders placeholders) {
        this.kernel = kernel;
        this.placeholders = placeholders;
    }

    /** Registers the expansion now and returns the action that unregisters it. */
    public static Runnable register(Plugin kernel, Placeholders placeholders) {
        var bridge = new PapiBridge(kernel, placeholders);
        bridge.register();
        return bridge::unregister;
    }

    @Override public String getIdentifier() { return "w"; }
    @Override public String getAuthor() { return "Example Makers"; }
    @Override public String getVersion() { return kernel.getPluginMeta().getVersion(); }
    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // params is the text after the identifier and its underscore; resolve matches an exact key
        // first, otherwise the longest key prefix followed by an argument, returning null when
        // nothing matches.
        return placeholders.resolve(player, params);
    }
}
