/*
 * Stand-in for the Bukkit API (stubs/bukkit): tasks on the main thread, run by tick() 20 times a
 * second (now, later or repeating), and asynchronous tasks on other threads.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    static final class Task {
        final JavaPlugin plugin;
        final Runnable runnable;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(JavaPlugin plugin, Runnable runnable, long due, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    synchronized Task schedule(JavaPlugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    public void runTask(JavaPlugin plugin, Runnable task) {
        schedule(plugin, task, 0, -1);
    }

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        schedule(plugin, task, delay, -1);
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        async.execute(task);
    }

    /** One server tick: runs the main-thread tasks that are due, on the calling thread. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Iterator<Task> it = tasks.iterator(); it.hasNext();) {
                Task task = it.next();
                if (task.cancelled) {
                    it.remove();
                } else if (task.due <= currentTick) {
                    due.add(task);
                    // A period of 0 runs once here, while a Bukkit server treats it as 1 and
                    // repeats every tick.
                    if (task.period > 0) {
                        task.due = currentTick + task.period;
                    } else {
                        it.remove();
                    }
                }
            }
        }
        for (Task task : due) {
            try {
                if (!task.cancelled) {
                    task.runnable.run();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void cancelTasks(JavaPlugin plugin) {
        tasks.stream().filter(task -> task.plugin == plugin).forEach(task -> task.cancelled = true);
    }

    public void shutdown() {
        async.shutdownNow();
    }
}
