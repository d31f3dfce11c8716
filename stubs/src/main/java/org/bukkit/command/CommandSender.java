// Stand-in for the Bukkit API's org.bukkit.command.CommandSender (Paper 1.21), for building and running the plug-in here.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    String getName();
    boolean hasPermission(String name);
    boolean isOp();
}
