// Stand-in for the Bukkit API's org.bukkit.command.ConsoleCommandSender (Paper 1.21), for building and running the plug-in here.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
