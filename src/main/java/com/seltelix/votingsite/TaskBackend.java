package com.seltelix.votingsite;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The Bukkit half of {@link Tasks}: every scheduler entry point the plugin uses, as one
 * internal strategy. There are two implementations - {@code PaperTaskBackend}, which
 * reaches the region schedulers, and {@link BukkitTaskBackend}, which falls back to the
 * stock scheduler. Which one is chosen is decided once and cached, in {@link Tasks}.
 * Package-private: no caller outside this package can name it.
 */
interface TaskBackend {

    /** Short human-readable name, for the startup log line. */
    String name();

    /** Run on the global region thread. */
    void global(Plugin plugin, Runnable task);

    /** Whether the current thread is the global region thread. */
    boolean onGlobalThread();

    /** Run once on the global region thread after {@code delayTicks} ticks. */
    TaskHandle globalLater(Plugin plugin, Runnable task, long delayTicks);

    /** Run on the global region thread every {@code periodTicks} ticks, after {@code delayTicks}. */
    TaskHandle globalTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks);

    /** Run on {@code player}'s own region thread (folded into the main thread on plain Bukkit). */
    void player(Plugin plugin, Player player, Runnable task);

    /** Whether the current thread owns {@code player} (always true where there is one thread). */
    boolean ownsPlayer(Player player);

    /** Run once on {@code player}'s region thread after {@code delayTicks}, or {@code onRetired} instead. */
    TaskHandle playerLater(Plugin plugin, Player player, Runnable task, Runnable onRetired, long delayTicks);

    /** Run off the server thread. */
    void async(Plugin plugin, Runnable task);

    /** Run off the server thread every {@code periodTicks} ticks, after {@code delayTicks}. */
    TaskHandle asyncTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks);
}
