/*
 * Copies every player row from the active storage into another storage type on a single background
 * thread. prepare checks the request, opens the target and counts its rows. An empty target is
 * migrated at once, while a non-empty one is parked as a per-sender pending request for 60 seconds
 * and reported as NEEDS_CONFIRM. confirm takes that request back out and runs the same migrate
 * step, reopening the target with the settings captured during prepare. migrate freezes and drains
 * player writes, streams rows in batches into a replace-all writer and commits; after a success
 * writes stay frozen, so both entry points refuse further work until restart.
 */
package dev.che1s.papistore;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MigrationService implements AutoCloseable {
    /**
     * How long a parked request stays confirmable, counted from when prepare finished counting
     * target rows.
     */
    private static final long CONFIRMATION_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(60L);
    /**
     * Rows read from the source and written to the target per round trip.
     */
    private static final int MIGRATION_BATCH_SIZE = 500;
    private final PapiStorePlugin plugin;
    private final DatabaseManager activeDatabase;
    private final DatabaseSettings activeSettings;
    private final PlayerDataService playerData;
    private final Logger logger;
    private final ExecutorService executor;
    /**
     * Keyed by the caller-supplied senderKey; a new non-empty-target prepare for the same key
     * replaces any older entry.
     */
    private final Map<String, PendingMigration> pending = new ConcurrentHashMap<String, PendingMigration>();

    public MigrationService(PapiStorePlugin plugin, DatabaseManager activeDatabase,
                            DatabaseSettings activeSettings, Logger logger) {
        this.plugin = plugin;
        this.activeDatabase = activeDatabase;
        this.activeSettings = activeSettings;
        this.playerData = plugin.getPlayerDataService();
        this.logger = logger;
        // Daemon thread, so a running migration does not keep the JVM alive on shutdown.
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, "PAPIStore-Migration");
            thread.setDaemon(true);
            return thread;
        };
        // One worker and at most 8 queued tasks. A submission that finds the queue full is
        // rejected by AbortPolicy, which submit turns into a failed result.
        this.executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(8), factory,
                new ThreadPoolExecutor.AbortPolicy());
    }

    public CompletableFuture<MigrationResult> prepare(String senderKey,
                                                      DatabaseSettings.Type source,
                                                      DatabaseSettings.Type target) {
        // These checks run on the caller's thread and return already-completed futures without
        // using the queue.
        if (source == target) {
            return CompletableFuture.completedFuture(MigrationResult.failed("Source and target are identical"));
        }
        if (activeSettings.getType() != source) {
            return CompletableFuture.completedFuture(MigrationResult.failed("Source storage is not active"));
        }
        if (playerData.isWriteFrozen()) {
            return CompletableFuture.completedFuture(
                    MigrationResult.failed("A migration has already completed; restart the server first"));
        }

        return submit(() -> {
            DatabaseManager targetDatabase = null;
            try {
                DatabaseSettings targetSettings = DatabaseSettings.fromConfig(
                        plugin.getConfig(), plugin.getDataFolder(), target);
                targetDatabase = new DatabaseManager(targetSettings, logger);
                targetDatabase.connect();
                FieldSchema currentFields = plugin.getPlayerDataService().currentFields();
                targetDatabase.ensureConfiguredFields(currentFields.asMap());
                int targetRows = targetDatabase.countRows();

                PendingMigration migration = new PendingMigration(
                        source, target, targetSettings, System.currentTimeMillis() + CONFIRMATION_TIMEOUT_MILLIS);
                // Existing rows would be replaced by the copy, so the caller must confirm first;
                // the target connection is not kept while waiting.
                if (targetRows > 0) {
                    pending.put(senderKey, migration);
                    targetDatabase.close();
                    return MigrationResult.needsConfirmation(source, target, targetRows);
                }
                // Empty target: the copy starts immediately on this open connection, and the
                // finally block closes it afterwards.
                return migrate(migration, targetDatabase);
            } catch (Exception exception) {
                logger.log(Level.SEVERE, "PAPIStore migration preparation failed", exception);
                return MigrationResult.failed(safeReason(exception));
            } finally {
                if (targetDatabase != null) {
                    targetDatabase.close();
                }
            }
        });
    }

    /**
     * Must name the same source and target as the earlier prepare; a mismatch, expiry or absent
     * request yields NO_PENDING.
     */
    public CompletableFuture<MigrationResult> confirm(String senderKey,
                                                      DatabaseSettings.Type source,
                                                      DatabaseSettings.Type target) {
        if (playerData.isWriteFrozen()) {
            return CompletableFuture.completedFuture(
                    MigrationResult.failed("A migration has already completed; restart the server first"));
        }
        PendingMigration migration = takePending(senderKey, source, target);
        if (migration == null) {
            return CompletableFuture.completedFuture(MigrationResult.noPending());
        }

        return submit(() -> {
            DatabaseManager targetDatabase = null;
            try {
                // Uses the settings stored during prepare instead of rereading the config.
                targetDatabase = new DatabaseManager(migration.targetSettings, logger);
                targetDatabase.connect();
                targetDatabase.ensureConfiguredFields(
                        plugin.getPlayerDataService().currentFields().asMap());
                return migrate(migration, targetDatabase);
            } catch (Exception exception) {
                logger.log(Level.SEVERE, "PAPIStore migration failed", exception);
                return MigrationResult.failed(safeReason(exception));
            } finally {
                if (targetDatabase != null) {
                    targetDatabase.close();
                }
            }
        });
    }

    private MigrationResult migrate(PendingMigration migration, DatabaseManager targetDatabase) {
        boolean frozen = false;
        try {
            // Blocks the migration worker until pending writes are flushed and new ones frozen;
            // the caller's thread is not blocked.
            OperationResult drained = playerData.freezeWritesAndDrain().join();
            if (!drained.isSuccess()) {
                return MigrationResult.failed(drained.getFailureReason());
            }
            // Set only after a successful freeze, so the catch block resumes writes only when this
            // call froze them.
            frozen = true;
            // The column list is read again after the freeze, and the target schema is ensured
            // with it before copying.
            FieldSchema currentFields = playerData.currentFields();
            List<String> columns = currentFields.columnNames();
            targetDatabase.ensureConfiguredFields(currentFields.asMap());
            try (DatabaseManager.MigrationWriter writer =
                         targetDatabase.beginReplaceAll(columns)) {
                // Each read starts after the last UUID of the previous batch; null starts from the
                // beginning.
                String lastUuid = null;
                while (true) {
                    List<StoredPlayerData> batch = activeDatabase.readPlayersBatch(
                            columns, lastUuid, MIGRATION_BATCH_SIZE);
                    if (batch.isEmpty()) {
                        break;
                    }
                    writer.writeBatch(batch);
                    lastUuid = batch.get(batch.size() - 1).getUniqueId().toString();
                    // A short batch means the source is exhausted, saving one query. Example: 1200
                    // rows are read as 500, 500, 200 and then stop, while exactly 1000 rows need a
                    // third read that returns empty.
                    if (batch.size() < MIGRATION_BATCH_SIZE) {
                        break;
                    }
                }
                // Reached only after every batch is written; an exception skips commit, and
                // try-with-resources still closes the writer.
                writer.commit();
            }
            // Writes are not resumed on success, so later prepare or confirm calls fail until the
            // server restarts.
            return MigrationResult.completed(migration.source, migration.target);
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "PAPIStore data migration failed", exception);
            if (frozen) {
                playerData.resumeWrites();
            }
            return MigrationResult.failed(safeReason(exception));
        }
    }

    private PendingMigration takePending(String senderKey,
                                         DatabaseSettings.Type source,
                                         DatabaseSettings.Type target) {
        PendingMigration migration = pending.get(senderKey);
        if (migration == null) {
            return null;
        }
        // Only a time strictly past expiresAt counts as expired. The two-argument remove drops
        // only this exact entry, leaving any newer one for the same sender.
        if (System.currentTimeMillis() > migration.expiresAt) {
            pending.remove(senderKey, migration);
            return null;
        }
        // A mismatched request leaves the entry in place, so a correct confirm can still use it
        // before expiry.
        if (migration.source != source || migration.target != target) {
            return null;
        }
        // Only the caller that actually removes the entry may run the migration,
        // so a pending request is confirmed at most once.
        if (!pending.remove(senderKey, migration)) {
            return null;
        }
        return migration;
    }

    /**
     * Exceptions thrown by the task become FAILED results instead of completing the future
     * exceptionally.
     */
    private CompletableFuture<MigrationResult> submit(MigrationTask task) {
        try {
            return CompletableFuture.supplyAsync(() -> {
                try {
                    return task.run();
                } catch (Exception exception) {
                    logger.log(Level.SEVERE, "PAPIStore migration failed", exception);
                    return MigrationResult.failed(safeReason(exception));
                }
            }, executor);
        } catch (RejectedExecutionException exception) {
            return CompletableFuture.completedFuture(
                    MigrationResult.failed("PAPIStore migration queue is full or shutting down"));
        }
    }

    /**
     * E.g. a NullPointerException with no message yields "NullPointerException", so the reason is
     * never blank.
     */
    private static String safeReason(Exception exception) {
        String message = exception.getMessage();
        return message == null || message.trim().isEmpty()
                ? exception.getClass().getSimpleName() : message;
    }

    @Override
    public void close() {
        pending.clear();
        executor.shutdownNow();
    }

    @FunctionalInterface
    private interface MigrationTask {
        MigrationResult run() throws Exception;
    }

    /**
     * Snapshot of a prepare request awaiting confirmation, holding the target settings that
     * confirm reuses.
     */
    private static final class PendingMigration {
        private final DatabaseSettings.Type source;
        private final DatabaseSettings.Type target;
        private final DatabaseSettings targetSettings;
        private final long expiresAt;

        private PendingMigration(DatabaseSettings.Type source, DatabaseSettings.Type target,
                                 DatabaseSettings settings, long expiresAt) {
            this.source = source;
            this.target = target;
            this.targetSettings = settings;
            this.expiresAt = expiresAt;
        }
    }
}
