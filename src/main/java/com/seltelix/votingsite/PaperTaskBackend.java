package com.seltelix.votingsite;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Paper's region schedulers, used for both Paper and Folia. */
final class PaperTaskBackend implements TaskBackend {

    /**
     * Folia is detected by its region class; plain Paper lacks it and uses the same schedulers.
     */
    private final boolean folia = Tasks.classExists("io.papermc.paper.threadedregions.RegionizedServer");

    @Override
    public String name() {
        return folia ? "Folia region scheduler" : "Paper region scheduler";
    }

    @Override
    public void global(Plugin plugin, Runnable task) {
        // On Paper the global region scheduler runs on the main thread; on Folia it runs on the
        // global region thread.
        Bukkit.getGlobalRegionScheduler().execute(plugin, task);
    }

    @Override
    public boolean onGlobalThread() {
        // On Folia this is never reported as true.
        return !folia && Bukkit.isPrimaryThread();
    }

    @Override
    public TaskHandle globalLater(Plugin plugin, Runnable task, long ticks) {
        return handle(Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> task.run(), ticks));
    }

    @Override
    public TaskHandle globalTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        return handle(Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> task.run(), delayTicks, periodTicks));
    }

    @Override
    public void player(Plugin plugin, Player player, Runnable task) {
        // Runs on whichever region owns the player and is skipped if they have
        // logged off by then.
        player.getScheduler().run(plugin, t -> task.run(), null);
    }

    @Override
    public boolean ownsPlayer(Player player) {
        // Checks whether the current thread's region owns the player's entity.
        return Bukkit.isOwnedByCurrentRegion(player);
    }

    @Override
    public TaskHandle playerLater(Plugin plugin, Player player, Runnable task, Runnable retired, long ticks) {
        // Paper's entity scheduler calls retired itself if the player is removed before the delay;
        // it returns null if the entity is already retired.
        return handle(player.getScheduler().runDelayed(plugin, t -> task.run(), retired, ticks));
    }

    @Override
    public void async(Plugin plugin, Runnable task) {
        // The task runs right away on the async pool, without waiting for the next tick.
        Bukkit.getAsyncScheduler().runNow(plugin, t -> task.run());
    }

    @Override
    public TaskHandle asyncTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        // The async scheduler only runs on wall-clock time, so the ticks become
        // milliseconds at the usual 50 ms/tick.
        return handle(Bukkit.getAsyncScheduler()
                .runAtFixedRate(plugin, t -> task.run(), delayTicks * 50L, periodTicks * 50L, TimeUnit.MILLISECONDS));
    }

    private static TaskHandle handle(ScheduledTask task) {
        // A null scheduled task, returned for an already retired entity, is passed back to the
        // caller as a null handle.
        return task == null ? null : task::cancel;
    }
}
