// Stand-in for Bukkit's org.bukkit.configuration.InvalidConfigurationException: only the members W calls.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
