// Stand-in for the Bukkit API's org.bukkit.event.Cancellable (Paper 1.21), for building and running the plug-in here.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
