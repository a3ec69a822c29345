// Stand-in for the host server's scheduler: tasks run on the main thread, which ticks 20 times a second.
package dev.che1s.standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<Task>();
    private long currentTick;

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0L);
    }

    /** A delay below one tick runs the task on the next tick. */
    @Override
    public synchronized BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        if (!plugin.isEnabled()) {
            // Throws IllegalStateException here, where Bukkit throws its
            // IllegalPluginAccessException for a disabled plug-in.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task scheduled = new Task(plugin, task, currentTick + Math.max(1L, delay));
        tasks.add(scheduled);
        return scheduled;
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        for (Iterator<Task> it = tasks.iterator(); it.hasNext();) {
            if (it.next().owner == plugin) {
                it.remove();
            }
        }
    }

    /** Advances one tick and runs, in the order they were scheduled, the tasks now due. */
    void tick(Logger logger) {
        List<Task> due = new ArrayList<Task>();
        synchronized (this) {
            currentTick++;
            for (Iterator<Task> it = tasks.iterator(); it.hasNext();) {
                Task task = it.next();
                if (task.dueTick <= currentTick) {
                    it.remove();
                    due.add(task);
                }
            }
        }
        for (Task task : due) {
            try {
                task.runnable.run();
            } catch (Throwable ex) {
                logger.log(Level.WARNING, "A task of " + task.owner.getName() + " generated an exception", ex);
            }
        }
    }

    private static final class Task implements BukkitTask {
        private final Plugin owner;
        private final Runnable runnable;
        private final long dueTick;

        private Task(Plugin owner, Runnable runnable, long dueTick) {
            this.owner = owner;
            this.runnable = runnable;
            this.dueTick = dueTick;
        }
    }
}
