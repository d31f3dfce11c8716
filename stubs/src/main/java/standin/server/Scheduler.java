// The stand-in server's main thread (20 ticks a second) and its schedulers: Bukkit's, and Paper's global, async and entity ones.
package standin.server;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Scheduler implements BukkitScheduler, GlobalRegionScheduler, AsyncScheduler {
    private static final long TICK_NANOS = 50_000_000L;
    private static final int HISTORY = 15 * 60 * 20; // ticks kept for the 15-minute TPS

    private final StandInServer server;
    private final Thread main;
    private final ExecutorService pool;
    private final ScheduledExecutorService clock;
    private final ConcurrentLinkedQueue<Task> incoming = new ConcurrentLinkedQueue<>();
    private final List<Task> pending = new ArrayList<>();
    private final long[] tickTimes = new long[HISTORY];
    private volatile long currentTick;
    private volatile boolean running = true;

    Scheduler(StandInServer server) {
        this.server = server;
        AtomicInteger threads = new AtomicInteger();
        this.pool = Executors.newCachedThreadPool(r -> daemon(r, "Async pool #" + threads.incrementAndGet()));
        this.clock = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "Async clock"));
        this.main = daemon(this::loop, "Server thread");
        main.start();
    }

    private static Thread daemon(Runnable body, String name) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        return thread;
    }

    boolean isMainThread() {
        return Thread.currentThread() == main;
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            try {
                tick();
            } catch (Throwable ex) {
                server.error("The server thread caught an exception", ex);
            }
            next += TICK_NANOS;
            long late = System.nanoTime() - next;
            if (late > 5_000_000_000L) next += late; // after a long stall, do not race to catch up
            while (running && (late = next - System.nanoTime()) > 0) LockSupport.parkNanos(late);
        }
    }

    private void tick() {
        long tick = ++currentTick;
        tickTimes[(int) (tick % HISTORY)] = System.nanoTime();
        for (Task task; (task = incoming.poll()) != null; ) pending.add(task);
        List<Task> due = new ArrayList<>();
        pending.removeIf(task -> {
            if (task.cancelled.get()) return true;
            if (task.next > tick) return false;
            due.add(task);
            return task.period <= 0;
        });
        for (Task task : due) {
            if (task.period > 0) task.next = tick + task.period;
            if (task.entity != null && !task.entity.isOnline()) {
                // The entity is gone: its task retires instead of running.
                pending.remove(task);
                if (task.retired != null) guarded(task, task.retired);
            } else if (task.async) {
                pool.execute(() -> task.runOnce(this));
            } else {
                task.runOnce(this);
            }
        }
    }

    /** TPS over the last 1, 5 and 15 minutes, from the times of this server's own ticks. */
    double[] tps() {
        long tick = currentTick;
        long now = tickTimes[(int) (tick % HISTORY)];
        double[] out = new double[3];
        int[] windows = {60 * 20, 5 * 60 * 20, 15 * 60 * 20 - 1};
        for (int i = 0; i < 3; i++) {
            long span = Math.min(windows[i], tick - 1);
            if (span < 1) {
                out[i] = 20.0;
                continue;
            }
            long then = tickTimes[(int) ((tick - span) % HISTORY)];
            out[i] = Math.min(20.0, span * 1e9 / Math.max(1, now - then));
        }
        return out;
    }

    void guarded(Task task, Runnable body) {
        try {
            body.run();
        } catch (Throwable ex) {
            server.error(task.owner.getName() + " generated an exception while executing a task", ex);
        }
    }

    Task schedule(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period, boolean async) {
        return schedule(plugin, body, delay, period, async, null, null);
    }

    Task schedule(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period, boolean async,
                  StandInPlayer entity, Runnable retired) {
        // There is no check that the plug-in is enabled, so a disabled plug-in's task is queued
        // anyway. Bukkit and Paper throw IllegalPluginAccessException instead.
        Task task = new Task(plugin, body, currentTick + Math.max(1, delay), period, async);
        task.entity = entity;
        task.retired = retired;
        if (!running) {
            task.cancelled.set(true);
        } else {
            incoming.add(task);
        }
        return task;
    }

    /** Runs on the main thread (inline when already on it) and waits for the result. */
    <T> T call(Callable<T> body) {
        if (isMainThread()) {
            try {
                return body.call();
            } catch (RuntimeException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Task task = new Task(null, t -> {
            try {
                result.complete(body.call());
            } catch (Throwable ex) {
                result.completeExceptionally(ex);
            }
        }, currentTick + 1, 0, false);
        incoming.add(task);
        try {
            return result.get();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(ex);
        } catch (ExecutionException ex) {
            if (ex.getCause() instanceof RuntimeException runtime) throw runtime;
            if (ex.getCause() instanceof Error error) throw error;
            throw new IllegalStateException(ex.getCause());
        }
    }

    void runAsync(Runnable body) {
        pool.execute(body);
    }

    void cancelAll(Plugin plugin) {
        for (Task task : incoming) if (task.owner == plugin) task.cancel();
        call(() -> {
            for (Task task : pending) if (task.owner == plugin) task.cancel();
            return null;
        });
    }

    void shutdown() {
        running = false;
        try {
            main.join(5000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        clock.shutdownNow();
        pool.shutdownNow();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    // --- Bukkit scheduler ---

    private static BukkitTask bukkit(Task task) {
        return task::cancel;
    }

    private static Consumer<ScheduledTask> of(Runnable body) {
        return ignored -> body.run();
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return bukkit(schedule(plugin, of(task), 1, 0, false)); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return bukkit(schedule(plugin, of(task), delay, 0, false)); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period becomes 1 here and repeats every tick, in this and the async timer
        // below. Bukkit turns only 0 into 1 and runs a task with a negative period just once.
        return bukkit(schedule(plugin, of(task), delay, Math.max(1, period), false));
    }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return bukkit(schedule(plugin, of(task), 1, 0, true)); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return bukkit(schedule(plugin, of(task), delay, Math.max(1, period), true));
    }

    // --- Paper global region scheduler: the main thread on Paper ---

    @Override public void execute(Plugin plugin, Runnable run) { schedule(plugin, of(run), 1, 0, false); }
    /**
     * Paper throws IllegalArgumentException for a delay or period below 1. Here schedule raises
     * such a delay to 1, and runAtFixedRate raises such a period to 1.
     */
    @Override public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return schedule(plugin, task, delayTicks, 0, false);
    }
    @Override public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return schedule(plugin, task, initialDelayTicks, Math.max(1, periodTicks), false);
    }

    // --- Paper async scheduler: wall-clock time on the pool ---

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        Task scheduled = new Task(plugin, task, 0, 0, true);
        pool.execute(() -> scheduled.runOnce(this));
        return scheduled;
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        Task scheduled = new Task(plugin, task, 0, 1, true);
        AtomicBoolean busy = new AtomicBoolean();
        scheduled.clockFuture = clock.scheduleAtFixedRate(() -> {
            // A run still busy when the next is due is skipped rather than stacked.
            if (scheduled.cancelled.get() || !busy.compareAndSet(false, true)) return;
            pool.execute(() -> {
                try {
                    scheduled.runOnce(this);
                } finally {
                    busy.set(false);
                }
            });
        }, unit.toNanos(initialDelay), Math.max(1, unit.toNanos(period)), TimeUnit.NANOSECONDS);
        return scheduled;
    }

    /** One scheduled task of any of the schedulers. */
    static final class Task implements ScheduledTask {
        final Plugin owner;
        final Consumer<ScheduledTask> body;
        final long period;
        final boolean async;
        final AtomicBoolean cancelled = new AtomicBoolean();
        volatile long next;
        volatile boolean running;
        volatile boolean finished;
        volatile ScheduledFuture<?> clockFuture;
        StandInPlayer entity;
        Runnable retired;

        Task(Plugin owner, Consumer<ScheduledTask> body, long next, long period, boolean async) {
            this.owner = owner;
            this.body = body;
            this.next = next;
            this.period = period;
            this.async = async;
        }

        void runOnce(Scheduler scheduler) {
            if (cancelled.get()) return;
            running = true;
            try {
                if (owner == null) body.accept(this); else scheduler.guarded(this, () -> body.accept(this));
            } finally {
                running = false;
                if (period <= 0) finished = true;
            }
        }

        @Override
        public CancelledState cancel() {
            if (finished) return CancelledState.ALREADY_EXECUTED;
            if (!cancelled.compareAndSet(false, true)) return CancelledState.CANCELLED_ALREADY;
            if (clockFuture != null) clockFuture.cancel(false);
            // A one-shot task cancelled while its body runs gives CANCELLED_BY_CALLER here, and a
            // second cancel of a running repeating task gives CANCELLED_ALREADY. Paper answers
            // RUNNING and NEXT_RUNS_CANCELLED_ALREADY in those cases.
            return running && period > 0 ? CancelledState.NEXT_RUNS_CANCELLED : CancelledState.CANCELLED_BY_CALLER;
        }
    }
}
