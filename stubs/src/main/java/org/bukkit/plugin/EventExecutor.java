// Stand-in for the Bukkit API's org.bukkit.plugin.EventExecutor (Paper 1.21), for building and running the plug-in here.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

public interface EventExecutor {
    void execute(Listener listener, Event event) throws EventException;
}
