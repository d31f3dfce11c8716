// Stand-in for the Bukkit API's org.bukkit.plugin.ServicePriority (Paper 1.21), for building and running the plug-in here.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
