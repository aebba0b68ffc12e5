// Part of a stand-in for the Minecraft server and its API.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A scheduled task: due on a tick, repeating when it has a period, until cancelled. */
public class BukkitTask {
    final int id;
    final Plugin owner;
    final Runnable task;
    final boolean sync;
    final long period;
    long nextTick;
    private volatile boolean cancelled;

    BukkitTask(int id, Plugin owner, Runnable task, boolean sync, long nextTick, long period) {
        this.id = id;
        this.owner = owner;
        this.task = task;
        this.sync = sync;
        this.nextTick = nextTick;
        this.period = period;
    }

    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }
}
