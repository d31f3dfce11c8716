// Stand-in for the Bukkit API's org.bukkit.command.CommandExecutor (Paper 1.21), for building and running the plug-in here.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
