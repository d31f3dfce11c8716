// The stand-in server's plugin manager, event bus and services manager.
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

final class Plugins implements PluginManager, ServicesManager {
    private record Registration(Class<? extends Event> type, Listener listener, EventPriority priority,
                                EventExecutor executor, Plugin plugin, boolean ignoreCancelled) { }

    private final StandInServer server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Registration> handlers = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new ConcurrentHashMap<>();

    Plugins(StandInServer server) {
        this.server = server;
    }

    void add(Plugin plugin) {
        plugins.add(plugin);
    }

    /** What a server does when a plug-in is disabled: its handlers and services go. */
    void forget(Plugin plugin) {
        handlers.removeIf(registration -> registration.plugin() == plugin);
        services.values().removeIf(provider -> provider.getPlugin() == plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        // Names match case-insensitively here, but Bukkit's SimplePluginManager looks names up
        // case-sensitively, so a lookup that works in this stub can give null on a real server.
        for (Plugin plugin : plugins) if (plugin.getName().equalsIgnoreCase(name)) return plugin;
        return null;
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() == server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered "
                    + (event.isAsynchronous() ? "asynchronously." : "synchronously."));
        }
        List<Registration> matching = new ArrayList<>();
        // Here any handler whose event type is a superclass of the event gets it. Bukkit instead
        // dispatches through the event class's own HandlerList and refuses handlers for a class
        // without one.
        for (Registration registration : handlers) if (registration.type().isInstance(event)) matching.add(registration);
        matching.sort(Comparator.comparing(Registration::priority)); // stable: registration order within a priority
        for (Registration registration : matching) {
            if (!registration.plugin().isEnabled()) continue;
            if (registration.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                registration.executor().execute(registration.listener(), event);
            } catch (Throwable ex) {
                Throwable cause = ex instanceof EventException && ex.getCause() != null ? ex.getCause() : ex;
                server.error("Could not pass event " + event.getEventName() + " to " + registration.plugin().getName(), cause);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // There is no check that the plug-in is enabled, here or in registerEvent below. Bukkit
        // throws IllegalPluginAccessException when a disabled plug-in registers.
        Set<Method> methods = new HashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                server.error(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass(), null);
                continue;
            }
            method.setAccessible(true);
            Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
            EventExecutor executor = (target, event) -> {
                if (!type.isInstance(event)) return;
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException ex) {
                    throw new EventException(ex.getCause());
                } catch (ReflectiveOperationException ex) {
                    throw new EventException(ex);
                }
            };
            handlers.add(new Registration(type, listener, handler.priority(), executor, plugin, handler.ignoreCancelled()));
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor,
                              Plugin plugin, boolean ignoreCancelled) {
        handlers.add(new Registration(event, listener, priority, executor, plugin, ignoreCancelled));
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // A second provider replaces the first whatever its priority. Bukkit keeps every provider,
        // and getRegistration returns the one with the highest priority.
        services.put(service, new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }
}
