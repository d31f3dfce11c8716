// Stand-in for the Bukkit API's org.bukkit.plugin.ServicesManager (Paper 1.21), for building and running the plug-in here.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
