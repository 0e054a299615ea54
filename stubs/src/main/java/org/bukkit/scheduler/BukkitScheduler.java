// Stand-in for the Minecraft server's API (Bukkit): only what SpigotStealth and the stand-in server use.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.StandInServer;
import org.bukkit.plugin.Plugin;

/**
 * One main thread at 20 ticks a second. Tasks may be scheduled from any thread and run on the
 * main thread, the earliest first.
 */
public final class BukkitScheduler {
    private static final long TICK_NANOS = 50_000_000L;

    private final StandInServer server;
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;
    private volatile boolean running;
    private volatile Thread mainThread;

    public BukkitScheduler(StandInServer server) {
        this.server = server;
    }

    public void runTask(Plugin plugin, Runnable task) {
        // Unlike Bukkit, no task handle is returned.
        schedule(plugin, ignored -> task.run(), 0L, 0L);
    }

    public void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) {
        schedule(plugin, task, delay, period);
    }

    public void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            tasks.removeIf(task -> task.plugin == plugin);
        }
    }

    public void start() {
        running = true;
        mainThread = new Thread(this::loop, "Server thread");
        mainThread.start();
    }

    public void shutdown() throws InterruptedException {
        Thread thread = mainThread;
        running = false;
        thread.join();
        mainThread = null;
    }

    public void runOnMainThread(Runnable action) {
        callOnMainThread(() -> {
            action.run();
            return null;
        });
    }

    /**
     * Runs the action on the main thread and waits for its result; it runs at once on the main
     * thread, or when the server is not running.
     */
    public <T> T callOnMainThread(Supplier<T> action) {
        Thread thread = mainThread;
        if (thread == null || thread == Thread.currentThread()) {
            return action.get();
        }
        CompletableFuture<T> done = new CompletableFuture<>();
        schedule(null, ignored -> {
            try {
                done.complete(action.get());
            } catch (Throwable exception) {
                done.completeExceptionally(exception);
            }
        }, 0L, 0L);
        return done.join();
    }

    public void waitTicks(long ticks) throws InterruptedException {
        synchronized (tasks) {
            long target = currentTick + ticks;
            while (running && currentTick < target) {
                tasks.wait();
            }
        }
    }

    private void schedule(Plugin plugin, Consumer<? super BukkitTask> body, long delay, long period) {
        // A server refuses tasks from a disabled plug-in.
        if (plugin != null && !plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here, so code catching that type will not
            // catch this.
            throw new IllegalStateException(plugin.getName() + " is disabled and cannot schedule tasks");
        }
        synchronized (tasks) {
            tasks.add(new BukkitTask(plugin, body, currentTick + Math.max(1L, delay), period));
        }
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            tick();
            next += TICK_NANOS;
            LockSupport.parkNanos(next - System.nanoTime());
        }
        synchronized (tasks) {
            tasks.notifyAll();
        }
    }

    private void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (tasks) {
            currentTick++;
            for (BukkitTask task : tasks) {
                if (task.nextTick <= currentTick) {
                    due.add(task);
                    task.nextTick += task.period;
                }
            }
            tasks.removeIf(task -> due.contains(task) && task.period <= 0);
        }
        for (BukkitTask task : due) {
            // A task of a plug-in disabled earlier in this tick no longer runs.
            if (task.plugin != null && !task.plugin.isEnabled()) {
                continue;
            }
            try {
                task.body.accept(task);
            } catch (Throwable exception) {
                server.log(Level.WARNING, "A task of " + (task.plugin == null ? "the server" : task.plugin.getName())
                    + " threw " + exception);
            }
        }
        synchronized (tasks) {
            tasks.notifyAll();
        }
    }
}
