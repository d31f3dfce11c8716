// Stand-in for the Bukkit API's org.bukkit.configuration.InvalidConfigurationException (Paper 1.21), for building and running the plug-in here.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }
}
