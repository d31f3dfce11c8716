/*
 * Runs the same checks against PaperTaskBackend and BukkitTaskBackend, once per parameter, on one
 * server shared by both runs. The VotingSite plug-in owns every task. Global tasks must run on the
 * main thread and async tasks off it. Delayed and repeating tasks must stop once cancelled. Player
 * tasks must run where the player is owned and not after the player quits. The on helper doubles
 * as a barrier: waiting for a fresh global task to answer lets main-thread work that is already
 * due run before a count is read.
 */
package com.seltelix.votingsite;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Both schedulers behind Tasks, on a running server with the plug-in as task owner. */
class TaskBackendsTest {

    /**
     * Static, because BeforeAll is static here and needs the directory before any test instance
     * exists.
     */
    @TempDir
    static Path dir;
    private static Harness harness;

    @BeforeAll
    static void start() throws Exception {
        harness = new Harness(dir, Harness.config());
    }

    @AfterAll
    static void stop() {
        harness.close();
    }

    @ParameterizedTest
    @ValueSource(strings = {"Paper", "Bukkit"})
    void backendKeepsThreadsDelaysAndPlayers(String kind) throws Exception {
        TaskBackend backend = kind.equals("Paper") ? new PaperTaskBackend() : new BukkitTaskBackend();
        Plugin plugin = Bukkit.getPluginManager().getPlugin("VotingSite");

        // Asked from the JUnit thread, which is not the server's main thread, so this must be
        // false.
        assertFalse(backend.onGlobalThread());
        assertTrue(on(backend, plugin, () -> Bukkit.isPrimaryThread() && backend.onGlobalThread()), "global on the main thread");
        CompletableFuture<Boolean> async = new CompletableFuture<>();
        backend.async(plugin, () -> async.complete(Bukkit.isPrimaryThread()));
        assertFalse(async.get(5, SECONDS), "async off the main thread");

        AtomicInteger cancelled = new AtomicInteger();
        // Cancelled at once with a delay of 2 ticks, while the task below waits 4 ticks. By the
        // time that one completes, the cancelled task would already have run had the cancel not
        // held.
        backend.globalLater(plugin, cancelled::incrementAndGet, 2).cancel();
        CompletableFuture<Boolean> later = new CompletableFuture<>();
        backend.globalLater(plugin, () -> later.complete(Bukkit.isPrimaryThread()), 4);
        assertTrue(later.get(5, SECONDS));
        assertEquals(0, cancelled.get(), "a cancelled task does not run");

        // Period of 1 tick after a first delay of 1 tick; the async timer below starts with delay
        // 0.
        repeatsUntilCancelled(tick -> backend.globalTimer(plugin, tick, 1, 1), backend, plugin);
        AtomicInteger offMain = new AtomicInteger();
        repeatsUntilCancelled(tick -> backend.asyncTimer(plugin, () -> {
            if (!Bukkit.isPrimaryThread()) offMain.incrementAndGet();
            tick.run();
        }, 0, 1), backend, plugin);
        // The latch waits for three ticks before cancelling, so at least three of them must have
        // counted as off the main thread.
        assertTrue(offMain.get() >= 3, "async timer off the main thread");

        harness.run("join " + kind);
        Player player = Bukkit.getPlayerExact(kind);
        CompletableFuture<Boolean> own = new CompletableFuture<>();
        backend.player(plugin, player, () -> own.complete(backend.ownsPlayer(player)));
        assertTrue(own.get(5, SECONDS), "player task runs where the player is owned");
        AtomicInteger ran = new AtomicInteger();
        CompletableFuture<Void> retired = new CompletableFuture<>();
        // Scheduled 10 ticks ahead, so the quit comes first. The fourth argument runs when the
        // task is dropped, so waiting on it shows the quit retired the task.
        backend.playerLater(plugin, player, ran::incrementAndGet, () -> retired.complete(null), 10);
        harness.run("quit " + kind);
        retired.get(5, SECONDS);
        // A task is scheduled for the player who has already left. The two global round trips
        // below then give it, or the retired one, the chance to run before the count is read.
        backend.player(plugin, player, ran::incrementAndGet);
        on(backend, plugin, () -> true);
        on(backend, plugin, () -> true);
        assertEquals(0, ran.get(), "no task runs for a player who left");
    }

    /** The timer runs at least three times, then not again once cancelled. */
    private static void repeatsUntilCancelled(Function<Runnable, TaskHandle> start, TaskBackend backend, Plugin plugin)
            throws Exception {
        AtomicInteger count = new AtomicInteger();
        CountDownLatch three = new CountDownLatch(3);
        TaskHandle timer = start.apply(() -> {
            count.incrementAndGet();
            three.countDown();
        });
        assertTrue(three.await(5, SECONDS), "timer repeats");
        timer.cancel();
        // One round trip lets a tick that was already queued when cancel was called finish before
        // the count is taken.
        on(backend, plugin, () -> true);
        int after = count.get();
        // Four more round trips give a timer with a 1-tick period several chances to fire again if
        // the cancel had failed.
        for (int i = 0; i < 4; i++) on(backend, plugin, () -> true);
        assertEquals(after, count.get(), "a cancelled timer stops");
    }

    /** Runs a check as a global task and waits for its answer. */
    private static boolean on(TaskBackend backend, Plugin plugin, BooleanSupplier check) throws Exception {
        CompletableFuture<Boolean> answer = new CompletableFuture<>();
        backend.global(plugin, () -> answer.complete(check.getAsBoolean()));
        return answer.get(5, SECONDS);
    }
}
