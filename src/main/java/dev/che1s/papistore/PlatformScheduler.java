/*
 * Runs tasks through the platform's scheduler. On Bukkit or Paper it calls BukkitScheduler
 * directly. On Folia, detected once by the presence of RegionizedServer, it invokes the entity and
 * global region schedulers through methods resolved reflectively in the constructor. Player-bound
 * work goes to that player's entity scheduler and everything else to the global region scheduler.
 * Delays are raised to at least one tick on both paths, and Folia scheduling errors surface as
 * IllegalStateException.
 */
package dev.che1s.papistore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlatformScheduler {

    /**
     * Checked once at class load, and every scheduling method branches on it.
     */
    private static final boolean FOLIA = classExists("io.papermc.paper.threadedregions.RegionizedServer");

    private final JavaPlugin plugin;
    private final Method entityGetScheduler;
    private final Method entityRun;
    private final Method entityRunDelayed;
    private final Method getGlobalRegionScheduler;
    private final Method globalRun;
    private final Method globalRunDelayed;

    public PlatformScheduler(final JavaPlugin plugin) {
        this.plugin = plugin;
        // Off Folia the reflective handles stay null; that path is safe only because every method
        // that uses them returns early when FOLIA is false.
        if (!FOLIA) {
            entityGetScheduler = null;
            entityRun = null;
            entityRunDelayed = null;
            getGlobalRegionScheduler = null;
            globalRun = null;
            globalRunDelayed = null;
            return;
        }

        // Every Folia method is looked up front, so an incompatible Folia build fails at
        // construction instead of at the first scheduled task.
        try {
            entityGetScheduler = Player.class.getMethod("getScheduler");
            // Scheduler types come from the getters' return types, so no Folia class is referenced
            // directly.
            final Class<?> entityScheduler = entityGetScheduler.getReturnType();
            entityRun = entityScheduler.getMethod("run", Plugin.class, Consumer.class, Runnable.class);
            entityRunDelayed = entityScheduler.getMethod("runDelayed", Plugin.class, Consumer.class,
                Runnable.class, long.class);

            getGlobalRegionScheduler = Bukkit.class.getMethod("getGlobalRegionScheduler");
            final Class<?> globalScheduler = getGlobalRegionScheduler.getReturnType();
            globalRun = globalScheduler.getMethod("run", Plugin.class, Consumer.class);
            globalRunDelayed = globalScheduler.getMethod("runDelayed", Plugin.class, Consumer.class, long.class);
        } catch (NoSuchMethodException ex) {
            throw new IllegalStateException("This Folia version is not supported", ex);
        }
    }

    public boolean isFolia() {
        return FOLIA;
    }

    /**
     * retired is passed only to Folia's entity scheduler, as its callback for a task dropped
     * because the entity is gone. On Bukkit it is ignored and the task runs on the main thread.
     */
    public void runOnPlayer(final Player player, final Runnable task, final Runnable retired) {
        if (!FOLIA) {
            Bukkit.getScheduler().runTask(plugin, task);
            return;
        }
        invokeEntity(entityRun, player, plugin, consumer(task), retired);
    }

    public void runOnPlayerLater(final Player player, final long delayTicks,
                                 final Runnable task, final Runnable retired) {
        if (!FOLIA) {
            // Delays below one tick become 1, so 0 or -5 run on the next tick.
            Bukkit.getScheduler().runTaskLater(plugin, task, Math.max(1L, delayTicks));
            return;
        }
        invokeEntity(entityRunDelayed, player, plugin, consumer(task), retired, Math.max(1L, delayTicks));
    }

    public void runForSender(final CommandSender sender, final Runnable task) {
        if (sender instanceof Player) {
            // Non-player senders such as the console have no entity scheduler, so their work goes
            // to the global scheduler. Players get a no-op retired callback.
            runOnPlayer((Player) sender, task, () -> { });
        } else {
            runGlobal(task);
        }
    }

    public void runGlobal(final Runnable task) {
        if (!FOLIA) {
            Bukkit.getScheduler().runTask(plugin, task);
            return;
        }
        invokeGlobal(globalRun, plugin, consumer(task));
    }

    public void runDelayedGlobal(final long delayTicks, final Runnable task) {
        if (!FOLIA) {
            Bukkit.getScheduler().runTaskLater(plugin, task, Math.max(1L, delayTicks));
            return;
        }
        invokeGlobal(globalRunDelayed, plugin, consumer(task), Math.max(1L, delayTicks));
    }

    /**
     * The varargs array becomes the reflected method's full argument list. Callers must match
     * run(Plugin, Consumer, Runnable) or runDelayed(Plugin, Consumer, Runnable, long) exactly, or
     * invoke throws IllegalArgumentException.
     */
    private void invokeEntity(final Method method, final Player player, final Object... arguments) {
        try {
            final Object scheduler = entityGetScheduler.invoke(player);
            method.invoke(scheduler, arguments);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException("Cannot access the Folia entity scheduler", ex);
        } catch (InvocationTargetException ex) {
            throw schedulerFailure(ex);
        }
    }

    private void invokeGlobal(final Method method, final Object... arguments) {
        try {
            // The getter is static on Bukkit, hence the null target.
            final Object scheduler = getGlobalRegionScheduler.invoke(null);
            method.invoke(scheduler, arguments);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException("Cannot access the Folia global scheduler", ex);
        } catch (InvocationTargetException ex) {
            throw schedulerFailure(ex);
        }
    }

    /**
     * The consumer ignores the handle argument that the scheduler passes in and just runs the
     * task.
     */
    private static Consumer<Object> consumer(final Runnable task) {
        return ignored -> task.run();
    }

    /**
     * The reflective wrapper is unwrapped so the scheduler's own exception is attached as the
     * cause.
     */
    private static IllegalStateException schedulerFailure(final InvocationTargetException ex) {
        return new IllegalStateException("Folia scheduler rejected the task", ex.getCause());
    }

    /**
     * Class.forName also initializes the class when it is found; only its absence is treated as
     * "not Folia".
     */
    private static boolean classExists(final String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }
}
