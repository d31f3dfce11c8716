// Stand-in for the Bukkit API's org.bukkit.scheduler.BukkitTask (Paper 1.21), for building and running the plug-in here.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
