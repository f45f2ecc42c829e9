package dev.torrivan.w.kernel.placeholder;

import io.github.miniplaceholders.api.Expansion;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.Tag;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Publishes the {@code w} expansion into MiniPlaceholders, and rebuilds it
 * whenever the registered placeholders change.
 */
public final class MiniBridge {
    private final Plugin kernel;
    private final Placeholders placeholders;
    private Expansion expansion;

    MiniBridge(Plugin kernel, Placeholders placeholders) {
        this.kernel = kernel;
        this.placeholders = placeholders;
    }

    /**
     * The current registry is published immediately and republished on every change. The returned
     * action detaches the change listener and removes whichever expansion is current when it runs.
     */
    public static Runnable register(Plugin kernel, Placeholders placeholders) {
        var bridge = new MiniBridge(kernel, placeholders);
        bridge.refresh();
        // The registry holds a single change listener, so a second bridge on the same registry
        // would replace this one.
        placeholders.onChange(bridge::refresh);
        return () -> {
            placeholders.onChange(() -> {});
            bridge.unregister();
        };
    }

    /**
     * Synchronized with unregister so concurrent rebuilds run one after another. Each rebuild
     * drops the previous expansion before registering its own.
     */
    synchronized void refresh() {
        unregister();
        // Every placeholder is registered under its full name and takes at
        // most one argument, which is passed on as its value's argument.
        var builder = Expansion.builder("w")
                .author("Example Makers")
                .version(kernel.getPluginMeta().getVersion());
        // all() returns a sorted copy, so a later change does not alter this build; it triggers
        // another refresh instead.
        placeholders.all().forEach((key, placeholder) ->
                builder.audiencePlaceholder(Player.class, key, (audience, args, ctx) -> {
                    // With no argument the placeholder gets "", the same argument
                    // Placeholders.resolve passes for an exact name.
                    String value = placeholder.value(audience,
                            args.hasNext() ? args.pop().value() : "");
                    // A null value is handed on as null rather than as empty text.
                    return value == null ? null : Tag.selfClosingInserting(Component.text(value));
                }));
        expansion = builder.build();
        expansion.register();
    }

    synchronized void unregister() {
        if (expansion != null && expansion.registered()) expansion.unregister();
    }

    synchronized Expansion expansion() {
        return expansion;
    }
}
