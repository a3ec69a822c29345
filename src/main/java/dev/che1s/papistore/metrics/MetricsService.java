/*
 * Holds at most one metrics reporter, which reload creates or tears down according to
 * bstats.enabled (default true) and shutdown releases. Both methods are synchronized, so
 * concurrent calls can neither create two reporters nor shut one down twice.
 */
package dev.che1s.papistore.metrics;

import dev.che1s.papistore.PapiStorePlugin;
import dev.che1s.papistore.PlatformScheduler;

import java.io.IOException;

public final class MetricsService {
    // bStats service id (placeholder)
    public static final int SERVICE_ID = 0;
    private final PapiStorePlugin plugin;
    private final PlatformScheduler scheduler;
    private RegionMetrics reporter;

    public MetricsService(PapiStorePlugin plugin, PlatformScheduler scheduler) {
        this.plugin = plugin;
        this.scheduler = scheduler;
    }

    public synchronized void reload() {
        if (!plugin.getConfig().getBoolean("bstats.enabled", true)) {
            shutdown();
            return;
        }
        // An existing reporter is kept, so repeated reloads while enabled never start a second
        // one.
        if (reporter != null) {
            return;
        }
        try {
            reporter = new RegionMetrics(plugin, scheduler, SERVICE_ID);
        } catch (IOException | RuntimeException exception) {
            // After a failed start, reporter stays null, so the next reload tries again.
            plugin.getLogger().warning("Could not initialize bStats metrics: " + exception.getMessage());
        }
    }

    public synchronized void shutdown() {
        if (reporter != null) {
            reporter.shutdown();
            reporter = null;
        }
    }
}
