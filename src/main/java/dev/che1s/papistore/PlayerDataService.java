/*
 * Runs player-data writes, field-schema changes and player lookups on a supplied executor, and
 * returns futures that complete with an OperationResult or PlayerQueryResult instead of completing
 * exceptionally. Every write goes through submitWrite, which checks a frozen flag under writeGate
 * before queuing the task. Because of that, freezeWritesAndDrain can block new writes and return a
 * future that completes when the executor runs a marker task queued after any writes already
 * accepted. The current schema and config store are held in atomic references: addField publishes
 * a column only after the database and config accept it, and reloadFields replaces both after
 * loading the file. Exceptions thrown inside tasks are logged and turned into failure results that
 * carry a readable reason.
 */
package dev.che1s.papistore;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PlayerDataService {
    /**
     * Returned by submitWrite for every write refused while frozen; PlayerRefreshService repeats
     * the same text for its own early refusals.
     */
    private static final String WRITES_FROZEN_REASON = "Storage writes are disabled until the "
            + "server restarts after migration";

    private final DatabaseManager database;
    /**
     * Swapped wholesale by reloadFields, so readers call get() for each use instead of keeping the
     * store.
     */
    private final AtomicReference<FieldConfigStore> fieldConfig;
    private final ExecutorService executor;
    private final Logger logger;
    /**
     * Read without locking; replaced by reloadFields and extended by publishField's
     * compare-and-set loop.
     */
    private final AtomicReference<FieldSchema> fields;
    private final Object writeGate = new Object();
    /**
     * Guarded only by writeGate; every read and write of it happens inside a synchronized block on
     * that lock.
     */
    private boolean writesFrozen;

    public PlayerDataService(DatabaseManager database, FieldConfigStore fieldConfig,
            ExecutorService executor, Logger logger, FieldSchema initialFields) {
        this.database = database;
        this.fieldConfig = new AtomicReference<>(fieldConfig);
        this.executor = executor;
        this.logger = logger;
        this.fields = new AtomicReference<>(initialFields);
    }

    public FieldSchema currentFields() {
        return fields.get();
    }

    public CompletableFuture<OperationResult> save(PlayerSnapshot snapshot) {
        // The column list is taken from the schema at call time, not when the queued task runs.
        return save(snapshot, currentFields().columnNames());
    }

    /**
     * Taking explicit columns lets a caller save with the same column list it used to render the
     * snapshot, even if the schema changes meanwhile.
     */
    public CompletableFuture<OperationResult> save(PlayerSnapshot snapshot, List<String> columns) {
        return submitWrite(() -> {
            database.saveSnapshot(snapshot, columns);
            return OperationResult.success();
        });
    }

    public CompletableFuture<OperationResult> saveAll(List<PlayerSnapshot> snapshots) {
        return saveAll(snapshots, currentFields().columnNames());
    }

    public CompletableFuture<OperationResult> saveAll(
            List<PlayerSnapshot> snapshots,
            List<String> columns) {
        return submitWrite(() -> {
            database.saveSnapshots(snapshots, columns);
            return OperationResult.success();
        });
    }

    public CompletableFuture<OperationResult> addField(
            String column,
            String expression,
            String language,
            String displayName) {
        // Both checks run on the caller's thread, so obvious mistakes fail at once without taking
        // a queue slot or being refused for a freeze.
        if (!SqlIdentifiers.isValidColumn(column)) {
            return CompletableFuture.completedFuture(
                    OperationResult.failure("Invalid column name"));
        }
        if (currentFields().contains(column)) {
            return CompletableFuture.completedFuture(
                    OperationResult.failure("Column already exists: " + column));
        }

        return submitWrite(() -> {
            // Repeated inside the task because another addField for the same column may have been
            // queued between the first check and this one.
            if (currentFields().contains(column)) {
                return OperationResult.failure("Column already exists: " + column);
            }
            // The database column is added before the config entry; if the config save fails, the
            // thrown exception becomes a failure result through submit and publishField is never
            // reached.
            database.addField(column, expression);
            if (!fieldConfig.get().put(column, expression, language, displayName)) {
                throw new IllegalStateException("Could not save fields.yml");
            }
            publishField(column, expression);
            return OperationResult.success();
        });
    }

    public CompletableFuture<OperationResult> freezeWritesAndDrain() {
        final boolean wasFrozen;
        final CompletableFuture<OperationResult> completion;
        // Setting the flag and queuing the marker under the same lock submitWrite uses means every
        // write accepted before the freeze was queued before the marker.
        synchronized (writeGate) {
            wasFrozen = writesFrozen;
            writesFrozen = true;
            completion = new CompletableFuture<>();
            try {
                // This marker does no work; it only completes the returned future once the
                // executor gets to it.
                executor.execute(() -> completion.complete(OperationResult.success()));
            } catch (RejectedExecutionException exception) {
                // The previous state is restored so that a freeze the executor could not queue
                // does not leave writes blocked; if writes were already frozen, they stay frozen.
                writesFrozen = wasFrozen;
                completion.complete(OperationResult.failure(
                        "Could not freeze storage writes because PAPIStore is shutting down"));
            } catch (RuntimeException exception) {
                writesFrozen = wasFrozen;
                completion.complete(OperationResult.failure(safeReason(exception)));
            }
        }
        return completion;
    }

    public void resumeWrites() {
        synchronized (writeGate) {
            writesFrozen = false;
        }
    }

    public boolean isWriteFrozen() {
        synchronized (writeGate) {
            return writesFrozen;
        }
    }

    public String getDisplayName(String column, String language) {
        return fieldConfig.get().getDisplayName(column, language);
    }

    /**
     * The frozen state is checked here for the reload message, and submitWrite checks it again
     * under the lock. If loading or ensuring columns throws, neither the schema nor the config
     * store is replaced.
     */
    public CompletableFuture<OperationResult> reloadFields(File file) {
        if (isWriteFrozen()) {
            return CompletableFuture.completedFuture(OperationResult.failure(
                    "Restart the server before reloading fields after a migration"));
        }
        return submitWrite(() -> {
            FieldConfigStore reloaded = new FieldConfigStore(file, logger);
            Map<String, String> configured = reloaded.loadOrCreate();
            database.ensureConfiguredFields(configured);
            // The schema is set before the config store, so during that short window
            // getDisplayName still reads the old store.
            FieldSchema schema = FieldSchema.fromColumns(configured);
            fields.set(schema);
            fieldConfig.set(reloaded);
            return OperationResult.success();
        });
    }

    /**
     * Reads are not gated by the frozen flag, so lookups keep working during a freeze; the column
     * list is read when the task runs.
     */
    public CompletableFuture<PlayerQueryResult> query(String identifier) {
        try {
            return CompletableFuture.supplyAsync(() -> {
                try {
                    StoredPlayerData data =
                            database.findPlayer(identifier, currentFields().columnNames());
                    return data == null
                            ? PlayerQueryResult.notFound()
                            : PlayerQueryResult.found(data);
                } catch (Exception exception) {
                    logger.log(Level.SEVERE, "PAPIStore player query failed", exception);
                    return PlayerQueryResult.failure(safeReason(exception));
                }
            }, executor);
        } catch (RejectedExecutionException exception) {
            return CompletableFuture.completedFuture(PlayerQueryResult.failure(
                    "PAPIStore database queue is full or shutting down"));
        }
    }

    private void publishField(String column, String expression) {
        // Compare-and-set loop: if reloadFields or another addField replaces the schema between
        // get and set, the column is added again on top of the newer schema instead of overwriting
        // it.
        while (true) {
            FieldSchema existing = fields.get();
            FieldSchema updated = existing.withField(column, expression);
            if (fields.compareAndSet(existing, updated)) {
                return;
            }
        }
    }

    /**
     * supplyAsync can throw RejectedExecutionException straight away when the executor refuses the
     * task, so the failure comes back as a completed result and is never thrown to the caller.
     */
    private CompletableFuture<OperationResult> submit(DatabaseTask task) {
        try {
            return CompletableFuture.supplyAsync(() -> {
                try {
                    return task.run();
                } catch (Exception exception) {
                    logger.log(Level.SEVERE, "PAPIStore database operation failed", exception);
                    return OperationResult.failure(safeReason(exception));
                }
            }, executor);
        } catch (RejectedExecutionException exception) {
            return CompletableFuture.completedFuture(OperationResult.failure(
                    "PAPIStore database queue is full or shutting down"));
        }
    }

    private CompletableFuture<OperationResult> submitWrite(DatabaseTask task) {
        // The frozen check and the enqueue happen under one lock, so a freeze cannot slip in
        // between them.
        synchronized (writeGate) {
            if (writesFrozen) {
                return CompletableFuture.completedFuture(
                        OperationResult.failure(WRITES_FROZEN_REASON));
            }
            return submit(task);
        }
    }

    /**
     * Falls back to the exception's simple class name, so an exception with a null or blank
     * message still gives a reason such as "NullPointerException".
     */
    private static String safeReason(Exception exception) {
        String message = exception.getMessage();
        return message == null || message.trim().isEmpty()
                ? exception.getClass().getSimpleName()
                : message;
    }

    /**
     * Unlike Supplier, run may throw checked exceptions; submit catches them and turns them into
     * failure results.
     */
    @FunctionalInterface
    private interface DatabaseTask {
        OperationResult run() throws Exception;
    }
}
