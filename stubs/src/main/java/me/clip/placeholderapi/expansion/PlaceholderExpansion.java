// Stand-in for PlaceholderAPI's me.clip.placeholderapi.expansion.PlaceholderExpansion: only the members W calls or overrides.
package me.clip.placeholderapi.expansion;

import dev.torrivan.w.standin.plugins.PlaceholderApiStandin;

import org.bukkit.OfflinePlayer;

/** An expansion answering {@code %identifier_params%}, kept by the PlaceholderAPI stand-in plug-in. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public abstract boolean persist();

    public abstract String onRequest(OfflinePlayer player, String params);

    /** Adds this expansion under its identifier; false when PlaceholderAPI is absent or the identifier is taken. */
    public boolean register() {
        var papi = PlaceholderApiStandin.running();
        return papi != null && papi.expansions().putIfAbsent(getIdentifier(), this) == null;
    }

    /** Removes this expansion; false when it was not registered. */
    public boolean unregister() {
        var papi = PlaceholderApiStandin.running();
        return papi != null && papi.expansions().remove(getIdentifier(), this);
    }
}
