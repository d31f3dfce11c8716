// Stand-in for the Bukkit API's org.bukkit.plugin.RegisteredServiceProvider (Paper 1.21), for building and running the plug-in here.
package org.bukkit.plugin;

/**
 * Not Comparable in this stub, unlike Bukkit's, which orders providers by priority.
 */
public class RegisteredServiceProvider<T> {
    private final Class<T> service;
    private final Plugin plugin;
    private final T provider;
    private final ServicePriority priority;

    public RegisteredServiceProvider(Class<T> service, T provider, ServicePriority priority, Plugin plugin) {
        this.service = service;
        this.plugin = plugin;
        this.provider = provider;
        this.priority = priority;
    }

    public Class<T> getService() { return service; }
    public Plugin getPlugin() { return plugin; }
    public T getProvider() { return provider; }
    public ServicePriority getPriority() { return priority; }
}
