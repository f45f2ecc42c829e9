// Stand-in for the MiniPlaceholders plug-in: present under its name only; expansions register with the real MiniPlaceholders API on the class path.
package dev.torrivan.w.standin.plugins;

import org.bukkit.plugin.java.JavaPlugin;

/** Loaded as "MiniPlaceholders", which W looks up by name; the registry is the API's own {@code MiniPlaceholders}. */
public class MiniPlaceholdersStandin extends JavaPlugin {
}
