// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on server ticks, which advance only when the host calls {@link #tick()}. Async
 * tasks run on worker threads once due (one-shot async tasks at once).
 */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final List<Future<?>> running = new ArrayList<>();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Stand-in async worker");
        t.setDaemon(true);
        return t;
    });
    private long currentTick;
    private int nextId = 1;

    public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return add(p, r, true, delay, -1); }
    public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return add(p, r, true, delay, period); }
    public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long delay, long period) { return add(p, r, false, delay, period); }

    /**
     * Unlike Bukkit, there is no enabled check, so a disabled plug-in can still start async work.
     */
    public synchronized BukkitTask runTaskAsynchronously(Plugin p, Runnable r) {
        BukkitTask t = new BukkitTask(nextId++, p, r, false, currentTick, -1);
        submit(t);
        return t;
    }

    private synchronized BukkitTask add(Plugin p, Runnable r, boolean sync, long delay, long period) {
        // Bukkit throws IllegalPluginAccessException here, so code catching that type misses this
        // one.
        if (!p.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        BukkitTask t = new BukkitTask(nextId++, p, r, sync, currentTick + Math.max(1, delay), period <= 0 ? -1 : period);
        tasks.add(t);
        return t;
    }

    public synchronized void cancelTasks(Plugin p) {
        for (BukkitTask t : tasks) if (t.owner == p) t.cancel();
    }

    public long getCurrentTick() { return currentTick; }

    /** Host side: one tick; every due sync task runs here, in the order scheduled. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(BukkitTask::isCancelled);
            for (BukkitTask t : tasks) if (t.nextTick <= currentTick) due.add(t);
        }
        for (BukkitTask t : due) {
            if (t.isCancelled()) continue;
            if (t.period > 0) t.nextTick += t.period;
            else t.cancel();
            if (t.sync) run(t);
            else submit(t);
        }
    }

    private synchronized void submit(BukkitTask t) {
        running.add(workers.submit(() -> run(t)));
    }

    private void run(BukkitTask t) {
        try {
            t.task.run();
        } catch (Throwable e) {
            t.owner.getLogger().log(Level.WARNING, "Task #" + t.id + " for " + t.owner.getName() + " generated an exception", e);
        }
    }

    /** Host side: waits up to the given time for the async tasks started so far. */
    public void awaitAsync(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            Future<?> f;
            synchronized (this) {
                running.removeIf(Future::isDone);
                if (running.isEmpty()) return;
                f = running.get(0);
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return;
            try { f.get(left, TimeUnit.MILLISECONDS); } catch (Exception ignored) { }
        }
    }
}
