// Stand-in for the Bukkit API's org.bukkit.command.TabCompleter (Paper 1.21), for building and running the plug-in here.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
