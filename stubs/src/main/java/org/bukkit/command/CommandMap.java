// Stand-in for the Bukkit API's org.bukkit.command.CommandMap (Paper 1.21), for building and running the plug-in here.
package org.bukkit.command;

import java.util.List;

public interface CommandMap {
    boolean register(String label, String fallbackPrefix, Command command);
    Command getCommand(String name);
    boolean dispatch(CommandSender sender, String commandLine) throws CommandException;
    List<String> tabComplete(CommandSender sender, String commandLine) throws IllegalArgumentException;
}
