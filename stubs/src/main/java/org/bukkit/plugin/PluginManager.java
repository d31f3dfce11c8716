// Stand-in for the Bukkit API's org.bukkit.plugin.PluginManager (Paper 1.21), for building and running the plug-in here.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public interface PluginManager {
    Plugin getPlugin(String name);
    Plugin[] getPlugins();
    void callEvent(Event event) throws IllegalStateException;
    void registerEvents(Listener listener, Plugin plugin);
    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor,
                       Plugin plugin, boolean ignoreCancelled);
}
