// Stand-in for the Bukkit API's org.bukkit.command.CommandException (Paper 1.21), for building and running the plug-in here.
package org.bukkit.command;

public class CommandException extends RuntimeException {
    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
