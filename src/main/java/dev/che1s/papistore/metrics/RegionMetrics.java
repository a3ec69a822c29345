/*
 * Sets up bStats reporting for this plug-in. The constructor loads the shared bStats config, first
 * writing it with a new server uuid if it has none. It then builds a MetricsBase from the config
 * flags, the plug-in's version and a platform data callback. Tasks MetricsBase submits run through
 * scheduler.runGlobal, and plugin.isEnabled is passed as its enabled check. shutdown only
 * delegates to MetricsBase, so the owner must call it before dropping or replacing an instance.
 */
package dev.che1s.papistore.metrics;

import dev.che1s.papistore.PlatformScheduler;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.logging.Level;

import org.bstats.MetricsBase;
import org.bstats.json.JsonObjectBuilder;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * bStats reporter for Bukkit, Paper and Folia. MetricsBase collects and sends; its submit tasks are
 * handed to the global scheduler, so platform data is read on a server thread on every platform.
 */
public final class RegionMetrics {
    private final MetricsBase metricsBase;

    /**
     * Reads the bStats config shared by every plug-in (plugins/bStats/config.yml) and creates it
     * with a new server UUID when it is missing.
     */
    public RegionMetrics(JavaPlugin plugin, PlatformScheduler scheduler, int serviceId) throws IOException {
        // The parent of the plug-in's data folder is the plugins folder, so this resolves to
        // plugins/bStats/config.yml, shared with other plug-ins.
        File configFile = new File(new File(plugin.getDataFolder().getParentFile(), "bStats"), "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        // The file is rewritten only when serverUuid is missing. Existing enabled and log settings
        // are read back with defaults, so a file that has settings but no uuid keeps them.
        if (config.getString("serverUuid") == null) {
            config.options().header("bStats collects anonymous usage data for plugin authors, such as how many servers"
                + "\nrun a plugin. Set enabled to false to turn it off for every plugin on this server.");
            config.set("enabled", config.getBoolean("enabled", true));
            config.set("serverUuid", UUID.randomUUID().toString());
            config.set("logFailedRequests", config.getBoolean("logFailedRequests", false));
            config.set("logSentData", config.getBoolean("logSentData", false));
            config.set("logResponseStatusText", config.getBoolean("logResponseStatusText", false));
            config.save(configFile);
        }
        // The enabled flag and the three log flags come from the same config just loaded, with the
        // same defaults as when the file is written.
        metricsBase = new MetricsBase(
            "bukkit",
            config.getString("serverUuid"),
            serviceId,
            config.getBoolean("enabled", true),
            builder -> appendPlatformData(plugin, builder),
            builder -> builder.appendField("pluginVersion", plugin.getDescription().getVersion()),
            scheduler::runGlobal,
            plugin::isEnabled,
            (message, error) -> plugin.getLogger().log(Level.WARNING, message, error),
            message -> plugin.getLogger().info(message),
            config.getBoolean("logFailedRequests", false),
            config.getBoolean("logSentData", false),
            config.getBoolean("logResponseStatusText", false),
            false);
    }

    public void shutdown() {
        metricsBase.shutdown();
    }

    /**
     * Reads live server state such as the online player count; it runs as a MetricsBase callback
     * whose tasks go through runGlobal. Online mode is sent as 1 or 0.
     */
    private static void appendPlatformData(JavaPlugin plugin, JsonObjectBuilder builder) {
        builder.appendField("playerAmount", plugin.getServer().getOnlinePlayers().size());
        builder.appendField("onlineMode", plugin.getServer().getOnlineMode() ? 1 : 0);
        builder.appendField("bukkitVersion", plugin.getServer().getVersion());
        builder.appendField("bukkitName", plugin.getServer().getName());
        builder.appendField("javaVersion", System.getProperty("java.version"));
        builder.appendField("osName", System.getProperty("os.name"));
        builder.appendField("osArch", System.getProperty("os.arch"));
        builder.appendField("osVersion", System.getProperty("os.version"));
        builder.appendField("coreCount", Runtime.getRuntime().availableProcessors());
    }
}
