/*
 * Implements the task backend on the classic Bukkit scheduler, where one main thread runs both
 * global work and player work. For that reason onGlobalThread and ownsPlayer make the same
 * primary-thread check. Player tasks test isOnline when they run, and each returned handle simply
 * cancels the underlying BukkitTask.
 */
package com.seltelix.votingsite;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** Task backend on the classic Bukkit scheduler. */
final class BukkitTaskBackend implements TaskBackend {

    @Override
    public String name() {
        return "Bukkit scheduler";
    }

    @Override
    public void global(Plugin plugin, Runnable task) {
        Bukkit.getScheduler().runTask(plugin, task);
    }

    @Override
    public boolean onGlobalThread() {
        return Bukkit.isPrimaryThread();
    }

    @Override
    public TaskHandle globalLater(Plugin plugin, Runnable task, long ticks) {
        return handle(Bukkit.getScheduler().runTaskLater(plugin, task, ticks));
    }

    @Override
    public TaskHandle globalTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        return handle(Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks));
    }

    @Override
    public void player(Plugin plugin, Player player, Runnable task) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The player may have logged off by the time the main thread runs this, in which case
            // the task is dropped.
            if (player.isOnline()) task.run();
        });
    }

    @Override
    public boolean ownsPlayer(Player player) {
        // The main thread owns every player here, so ownership does not depend on which player is
        // asked about.
        return Bukkit.isPrimaryThread();
    }

    @Override
    public TaskHandle playerLater(Plugin plugin, Player player, Runnable task, Runnable retired, long ticks) {
        // There is no entity scheduler here, so just check before and when the
        // delay has elapsed.
        if (!player.isOnline()) return null;
        // When the delay ends, task runs if the player is still online; otherwise the optional
        // retired callback runs. A caller gets a null handle only when the player was already
        // offline.
        return handle(Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) task.run();
            else if (retired != null) retired.run();
        }, ticks));
    }

    @Override
    public void async(Plugin plugin, Runnable task) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    @Override
    public TaskHandle asyncTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        // The delay and period are passed to Bukkit in ticks, unchanged.
        return handle(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks));
    }

    private static TaskHandle handle(BukkitTask task) {
        return task::cancel;
    }
}
