// Stand-in for Bukkit's org.bukkit.GameRule: only the members W calls.
package org.bukkit;

public final class GameRule<T> {
    private final T defaultValue;

    GameRule(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public T getDefaultValue() { return defaultValue; }
}
