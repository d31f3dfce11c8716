// Stand-in for the Bukkit API's org.bukkit.event.EventPriority (Paper 1.21), for building and running the plug-in here.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
