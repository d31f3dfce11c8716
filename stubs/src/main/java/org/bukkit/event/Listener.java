// Stand-in for the Bukkit API's org.bukkit.event.Listener (Paper 1.21), for building and running the plug-in here.
package org.bukkit.event;

public interface Listener {
}
