// Stand-in for the Minecraft server's Bukkit API: a task waiting on the scheduler.
package org.bukkit.scheduler;

public class BukkitTask {

    final Runnable runnable;
    final long period;
    long nextTick;
    boolean cancelled;

    BukkitTask(Runnable runnable, long nextTick, long period) {
        this.runnable = runnable;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }
}
