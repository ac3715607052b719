// Stand-in for the Minecraft server's Bukkit API: runs tasks on the server's ticks, which the host
// drives one at a time.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<BukkitTask>();
    private long currentTick;

    /**
     * Here and in runTaskTimer the plugin is ignored; Bukkit throws IllegalPluginAccessException
     * for a disabled one.
     */
    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return schedule(task, delay, 0);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, Math.max(1, period));
    }

    private BukkitTask schedule(Runnable runnable, long delay, long period) {
        BukkitTask task = new BukkitTask(runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** Host side: one tick passes; the tasks due run in the order they were scheduled. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : new ArrayList<BukkitTask>(tasks)) {
            if (!task.cancelled && task.nextTick <= currentTick) {
                try {
                    task.runnable.run();
                } catch (RuntimeException | Error e) {
                    Bukkit.getServer().reportError("Task threw an exception", e);
                }
                task.nextTick += task.period;
                task.cancelled |= task.period == 0;
            }
            if (task.cancelled) {
                tasks.remove(task);
            }
        }
    }
}
