package com.seltelix.votingsite;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * One facade for every scheduler the plugin touches - the global region, async, and the
 * player's own region - picking the implementation by whether the server ships the
 * region scheduler classes. Everything returned here is a {@link TaskHandle}. The picked
 * implementation is cached for the process lifetime.
 */
public final class Tasks {

    private static final String PAPER_SCHEDULER =
            "io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler";

    /**
     * Chosen once at class load; switching backends needs a restart.
     */
    private static final TaskBackend BACKEND = pickBackend();

    private Tasks() {}

    /** Short human name of the scheduler in use, for the startup log. */
    public static String backendName() {
        return BACKEND.name();
    }

    /** Run on the global region thread (the main thread, on a platform with only one). */
    public static void global(Plugin plugin, Runnable task) {
        BACKEND.global(plugin, task);
    }

    /** Run on the global region thread, running inline if already on it. */
    public static void ensureGlobal(Plugin plugin, Runnable task) {
        // Running inline avoids a one-tick delay and keeps the order of nested calls when already
        // on the global thread.
        if (BACKEND.onGlobalThread()) task.run(); else global(plugin, task);
    }

    /** Run once on the global region thread after {@code delayTicks} ticks. */
    public static TaskHandle globalLater(Plugin plugin, Runnable task, long delayTicks) {
        // A delay of zero or less is raised to one tick, the minimum the delayed schedulers accept
        // here.
        return BACKEND.globalLater(plugin, task, Math.max(1L, delayTicks));
    }

    /** Run on the global region thread every {@code periodTicks} ticks, after {@code delayTicks}. */
    public static TaskHandle globalTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        return BACKEND.globalTimer(plugin, task, Math.max(1L, delayTicks), Math.max(1L, periodTicks));
    }

    /** Run on the player's own region thread (or the main thread, where there is only one). */
    public static void player(Plugin plugin, Player player, Runnable task) {
        BACKEND.player(plugin, player, task);
    }

    /**
     * Run on the player's own region thread, running inline when the calling thread
     * already owns {@code player}.
     */
    public static void ensurePlayer(Plugin plugin, Player player, Runnable task) {
        if (BACKEND.ownsPlayer(player)) task.run(); else player(plugin, player, task);
    }

    /**
     * Run once on the player's region thread after {@code delayTicks} ticks; {@code onRetired}
     * is handed to the backend to run if the player is retired before the task can run.
     */
    public static TaskHandle playerLater(Plugin plugin, Player player, Runnable task, Runnable onRetired, long delayTicks) {
        return BACKEND.playerLater(plugin, player, task, onRetired, Math.max(1L, delayTicks));
    }

    /** Run off the server thread. */
    public static void async(Plugin plugin, Runnable task) {
        BACKEND.async(plugin, task);
    }

    /** Run off the server thread every {@code periodTicks} ticks, after {@code delayTicks}. */
    public static TaskHandle asyncTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        // Async timers may start immediately, so the delay floor is zero while the period is still
        // at least one tick.
        return BACKEND.asyncTimer(plugin, task, Math.max(0L, delayTicks), Math.max(1L, periodTicks));
    }

    private static TaskBackend pickBackend() {
        // The class is only probed, not initialized, so merely checking cannot trigger Paper code
        // on plain Bukkit.
        if (classExists(PAPER_SCHEDULER)) {
            try {
                // Loaded reflectively so PaperTaskBackend (and the API it uses) is never
                // linked on a platform without the region schedulers. The name is composed
                // from this class's own package so a repackaged jar still resolves it.
                return (TaskBackend) Class
                        .forName(Tasks.class.getPackageName() + ".PaperTaskBackend")
                        .getDeclaredConstructor()
                        .newInstance();
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // Fall through to plain Bukkit rather than fail to enable.
            }
        }
        return new BukkitTaskBackend();
    }

    static boolean classExists(String name) {
        try {
            Class.forName(name, false, Tasks.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }
}
