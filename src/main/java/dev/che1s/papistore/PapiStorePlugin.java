/*
 * Loads language files and database settings, then runs the storage startup on the database
 * executor and waits for it with a bounded timeout. That startup connects, loads fields.yml and
 * ensures the configured columns. Only after it succeeds are the player data, refresh, migration
 * and metrics services, the join/quit listener and both commands wired up. Any failing step goes
 * through failStartup, which marks the run as failed, stops the executor at once, closes the
 * database on a background thread and disables the plugin. reloadPluginState re-reads config,
 * language and field files but leaves the open database connection and its settings as they are.
 */
package dev.che1s.papistore;

import dev.che1s.papistore.command.MainCommand;
import dev.che1s.papistore.listener.JoinQuitListener;
import dev.che1s.papistore.metrics.MetricsService;

import java.io.File;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class PapiStorePlugin extends JavaPlugin {

    /**
     * One worker thread with a bounded queue, handed to PlayerDataService as well, so all database
     * work submitted here runs one task at a time in submission order.
     */
    private ExecutorService databaseExecutor;
    private DatabaseManager database;
    private DatabaseSettings databaseSettings;
    private FieldConfigStore fieldConfig;
    private LanguageManager languageManager;
    private MigrationService migrationService;
    private PlatformScheduler scheduler;
    private PlayerDataService playerData;
    private PlayerRefreshService refreshService;
    private MetricsService metricsService;
    /**
     * Lets closeDatabaseAsynchronously close the database at most once, even when both failStartup
     * and onDisable call it.
     */
    private final AtomicBoolean databaseCleanupStarted = new AtomicBoolean();
    /**
     * Written by failStartup and read by onDisable to choose an immediate executor stop over a
     * graceful wait.
     */
    private volatile boolean startupFailed;

    @Override
    public void onEnable() {
        // Both flags are reset so values left from an earlier enable of this instance do not carry
        // over.
        databaseCleanupStarted.set(false);
        startupFailed = false;
        saveDefaultConfig();
        try {
            languageManager = new LanguageManager(this);
        } catch (IllegalStateException ex) {
            failStartup("Could not load language files", ex);
            return;
        }
        final DatabaseSettings settings;
        try {
            settings = DatabaseSettings.fromConfig(getConfig(), getDataFolder());
            databaseSettings = settings;
        } catch (IllegalArgumentException ex) {
            failStartup("Invalid database configuration: " + ex.getMessage(), ex);
            return;
        }

        // The configured queue size is clamped to 32..10000: 5 becomes 32, 50000 becomes 10000,
        // and a missing key gives 512.
        final int queueCapacity = Math.max(32, Math.min(10_000,
            getConfig().getInt("settings.database-queue-capacity", 512)));
        databaseExecutor = newDatabaseExecutor(queueCapacity);
        database = new DatabaseManager(settings, getLogger());
        fieldConfig = new FieldConfigStore(new File(getDataFolder(), "fields.yml"), getLogger());
        // The timeout is clamped to 5..60 seconds, then converted to milliseconds: the default 20
        // gives 20000 ms, and 120 gives 60000 ms.
        final long startupTimeout = TimeUnit.SECONDS.toMillis(Math.max(5L,
            Math.min(60L, getConfig().getLong("settings.startup-timeout-seconds", 20L))));
        Future<Map<String, String>> startup = null;
        final Map<String, String> configuredFields;
        try {
            // Connecting must come before ensureConfiguredFields, and all three steps run on the
            // database thread. The enabling thread blocks only up to startupTimeout instead of
            // waiting on the database indefinitely.
            startup = databaseExecutor.submit(() -> {
                database.connect();
                final Map<String, String> loadedFields = fieldConfig.loadOrCreate();
                database.ensureConfiguredFields(loadedFields);
                return loadedFields;
            });
            configuredFields = startup.get(startupTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            // The interrupt flag is restored, and the task is cancelled with interruption so it
            // does not keep working after startup is abandoned.
            Thread.currentThread().interrupt();
            if (startup != null) {
                startup.cancel(true);
            }
            failStartup("Database startup was interrupted", ex);
            return;
        } catch (ExecutionException ex) {
            // The task's own exception is reported, falling back to the wrapper when it carries no
            // cause.
            final Throwable cause = ex.getCause() == null ? ex : ex.getCause();
            failStartup("Could not initialize PAPIStore storage", cause);
            return;
        } catch (TimeoutException ex) {
            // cancel(true) interrupts the worker if it is still inside connect or field setup;
            // failStartup then also calls shutdownNow on the executor.
            startup.cancel(true);
            failStartup("Timed out while initializing PAPIStore storage", ex);
            return;
        }

        // The schema comes from the map the startup task returned, which is the field set already
        // passed to ensureConfiguredFields.
        final FieldSchema fields = FieldSchema.fromColumns(configuredFields);
        playerData = new PlayerDataService(database, fieldConfig, databaseExecutor, getLogger(), fields);
        // PlatformScheduler throws IllegalStateException on an unsupported Folia build, and
        // PlaceholderRenderer does so when PlaceholderAPI is missing or incompatible. Those
        // failures abort startup here with the exception's message.
        try {
            scheduler = new PlatformScheduler(this);
            refreshService = new PlayerRefreshService(this, playerData, new PlaceholderRenderer(getLogger()), scheduler);
            migrationService = new MigrationService(this, database, databaseSettings, getLogger());
            metricsService = new MetricsService(this, scheduler);
            metricsService.reload();
        } catch (IllegalStateException ex) {
            failStartup(ex.getMessage(), ex);
            return;
        }

        getServer().getPluginManager().registerEvents(new JoinQuitListener(this), this);

        final PluginCommand command = getCommand("papistore");
        if (command == null) {
            failStartup("The papistore command is missing from plugin.yml", null);
            return;
        }
        // A single MainCommand instance acts as executor and tab completer for both papistore and
        // mydata.
        final MainCommand executor = new MainCommand(this);
        command.setExecutor(executor);
        command.setTabCompleter(executor);

        final PluginCommand myDataCommand = getCommand("mydata");
        if (myDataCommand == null) {
            failStartup("The mydata command is missing from plugin.yml", null);
            return;
        }
        myDataCommand.setExecutor(executor);
        myDataCommand.setTabCompleter(executor);

        getLogger().info("Database connected successfully.");
        // One column is subtracted and the result is floored at zero: 4 columns log "3 field(s)",
        // and an empty schema logs 0.
        getLogger().info("Loaded " + Math.max(0, fields.columnNames().size() - 1) + " field(s).");
        getLogger().info("Scheduler: " + (scheduler.isFolia() ? "Folia" : "Bukkit"));
        getLogger().info("Plugin has been enabled.");
    }

    @Override
    public void onDisable() {
        if (metricsService != null) {
            metricsService.shutdown();
        }
        if (migrationService != null) {
            migrationService.close();
        }
        if (databaseExecutor != null) {
            // After a failed startup, queued tasks are dropped at once. Otherwise they get up to 3
            // seconds to drain before the worker is interrupted, and an interrupted wait also
            // forces the immediate stop.
            if (startupFailed) {
                databaseExecutor.shutdownNow();
            } else {
                databaseExecutor.shutdown();
                try {
                    if (!databaseExecutor.awaitTermination(3, TimeUnit.SECONDS)) {
                        databaseExecutor.shutdownNow();
                    }
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    databaseExecutor.shutdownNow();
                }
            }
        }
        // The close runs on a daemon thread so a slow close does not hold up disable; it does
        // nothing if failStartup already started it.
        closeDatabaseAsynchronously();
        getLogger().info("Done.");
    }

    public PlayerDataService getPlayerDataService() {
        return playerData;
    }

    public PlayerRefreshService getRefreshService() {
        return refreshService;
    }

    public PlatformScheduler getPlatformScheduler() {
        return scheduler;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public MigrationService getMigrationService() {
        return migrationService;
    }

    /**
     * Each early return is an already-completed failure, covering three cases: not yet
     * initialized, writes frozen after a migration, and an unreadable config. Otherwise the result
     * is the future from PlayerDataService.reloadFields.
     */
    public CompletableFuture<OperationResult> reloadPluginState() {
        if (playerData == null) {
            return CompletableFuture.completedFuture(OperationResult.failure("PAPIStore is not fully initialized"));
        }
        if (playerData.isWriteFrozen()) {
            return CompletableFuture.completedFuture(OperationResult.failure(
                "Restart the server before reloading after a migration"));
        }
        final File configFile = new File(getDataFolder(), "config.yml");
        final DatabaseSettings candidateSettings;
        try {
            // config.yml is parsed from disk into a separate YamlConfiguration and validated
            // first, so a broken file is rejected before reloadConfig replaces the live
            // configuration.
            candidateSettings = DatabaseSettings.fromConfig(YamlConfiguration.loadConfiguration(configFile), getDataFolder());
        } catch (RuntimeException ex) {
            return CompletableFuture.completedFuture(
                OperationResult.failure("Invalid config.yml: " + failureReason(ex)));
        }

        try {
            // Both the config and language files are reloaded before fields. If either throws,
            // fields.yml is not touched, but a config already replaced by reloadConfig stays
            // replaced.
            reloadConfig();
            languageManager = new LanguageManager(this);
        } catch (RuntimeException ex) {
            return CompletableFuture.completedFuture(
                OperationResult.failure("Could not reload config or language files: " + failureReason(ex)));
        }
        // Database settings are never applied at runtime: databaseSettings keeps the values the
        // connection was opened with, and a change only logs a warning.
        if (!sameDatabaseRuntime(databaseSettings, candidateSettings)) {
            getLogger().warning("Database settings changed in config.yml; restart the server to apply them");
        }
        metricsService.reload();
        return playerData.reloadFields(new File(getDataFolder(), "fields.yml"));
    }

    /**
     * Every cleanup step tolerates being reached before its object exists. If Bukkit calls
     * onDisable after disablePlugin, it sees startupFailed and the cleanup flag, so it neither
     * waits on the executor nor closes the database twice.
     */
    private void failStartup(final String message, final Throwable cause) {
        startupFailed = true;
        if (cause == null) {
            getLogger().severe(message);
        } else {
            getLogger().log(Level.SEVERE, message, cause);
        }
        if (databaseExecutor != null) {
            databaseExecutor.shutdownNow();
        }
        closeDatabaseAsynchronously();
        getServer().getPluginManager().disablePlugin(this);
    }

    /**
     * The pool has one core thread, one maximum thread and no keep-alive, so tasks run strictly in
     * order. The daemon thread cannot keep the JVM alive, and AbortPolicy makes submit throw
     * RejectedExecutionException once queueCapacity tasks are waiting.
     */
    private ExecutorService newDatabaseExecutor(final int queueCapacity) {
        final ThreadFactory threadFactory = runnable -> {
            final Thread thread = new Thread(runnable, "PAPIStore-Database");
            thread.setDaemon(true);
            return thread;
        };
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(queueCapacity),
            threadFactory,
            new ThreadPoolExecutor.AbortPolicy());
    }

    private void closeDatabaseAsynchronously() {
        if (database == null || !databaseCleanupStarted.compareAndSet(false, true)) {
            return;
        }
        // The manager is captured in a local so the cleanup thread closes the instance current at
        // call time. Runtime failures during close are logged as warnings, not thrown.
        final DatabaseManager databaseToClose = database;
        final Thread cleanup = new Thread(() -> {
            try {
                databaseToClose.close();
            } catch (RuntimeException ex) {
                getLogger().log(Level.WARNING, "Could not close the PAPIStore database cleanly", ex);
            }
        }, "PAPIStore-Database-Cleanup");
        cleanup.setDaemon(true);
        cleanup.start();
    }

    /**
     * Compares type, JDBC URL, table, user, password, both SSL-related flags and both timeouts. A
     * null current counts as a change, so the warning is logged.
     */
    private static boolean sameDatabaseRuntime(final DatabaseSettings current, final DatabaseSettings candidate) {
        return current != null
            && current.getType() == candidate.getType()
            && Objects.equals(current.getJdbcUrl(), candidate.getJdbcUrl())
            && Objects.equals(current.getTable(), candidate.getTable())
            && Objects.equals(current.getUser(), candidate.getUser())
            && Objects.equals(current.getPassword(), candidate.getPassword())
            && current.isUseSsl() == candidate.isUseSsl()
            && current.isAllowPublicKeyRetrieval() == candidate.isAllowPublicKeyRetrieval()
            && current.getConnectTimeoutMillis() == candidate.getConnectTimeoutMillis()
            && current.getSocketTimeoutMillis() == candidate.getSocketTimeoutMillis();
    }

    /**
     * Falls back to the simple class name when the message is null or blank, so a bare
     * NullPointerException yields "NullPointerException".
     */
    private static String failureReason(final Throwable throwable) {
        final String message = throwable.getMessage();
        return message == null || message.trim().isEmpty()
            ? throwable.getClass().getSimpleName()
            : message;
    }
}
