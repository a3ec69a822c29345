/*
 * Renders placeholder values for online players on their own scheduler threads and saves them
 * through PlayerDataService, either for one player on request or for many in batches. A single
 * request can reserve a per-player cooldown keyed by its start time; the reservation is dropped on
 * any failure and, after a success, by a delayed global task. On Folia, bulk refreshes capture
 * each wave of players on their region schedulers and save everything in one call at the end.
 * Elsewhere, each batch is captured within a time budget and saved, and the next batch is
 * scheduled globally once the save succeeds. Each refresh entry point first refuses work while
 * storage writes are frozen.
 */
package dev.che1s.papistore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class PlayerRefreshService {
    private final PapiStorePlugin plugin;
    private final PlayerDataService playerData;
    private final PlaceholderRenderer renderer;
    private final PlatformScheduler scheduler;
    private final long cooldownMillis;
    private final int playersPerBatch;
    private final long renderTimeBudgetNanos;
    /**
     * Maps each player to the start time of the refresh that reserved its cooldown; releases
     * remove an entry only if it still holds that time, so a late release cannot clear a newer
     * reservation.
     */
    private final ConcurrentHashMap<UUID, Long> lastRefresh = new ConcurrentHashMap<>();

    public PlayerRefreshService(
            PapiStorePlugin plugin,
            PlayerDataService playerData,
            PlaceholderRenderer renderer,
            PlatformScheduler scheduler) {
        this.plugin = plugin;
        this.playerData = playerData;
        this.renderer = renderer;
        this.scheduler = scheduler;
        // Negative values become 0, and 0 turns the cooldown off completely because
        // reserveCooldown then never records anything.
        this.cooldownMillis = TimeUnit.SECONDS.toMillis(Math.max(0L,
                plugin.getConfig().getLong("settings.refresh-cooldown-seconds", 10L)));
        // Clamped to 1..100, so a setting of 500 becomes 100 and 0 becomes 1.
        this.playersPerBatch = Math.max(1, Math.min(100,
                plugin.getConfig().getInt("settings.players-per-tick", 20)));
        // Clamped to 1..1000 ms; the default of 10 ms becomes 10,000,000 ns.
        long renderBudgetMillis = Math.max(1L, Math.min(1000L,
                plugin.getConfig().getLong("settings.render-time-budget-millis", 10L)));
        this.renderTimeBudgetNanos = TimeUnit.MILLISECONDS.toNanos(renderBudgetMillis);
    }

    public RefreshRequest request(Player player, boolean enforceCooldown) {
        if (playerData.isWriteFrozen()) {
            return RefreshRequest.failed(OperationResult.failure(
                    "Storage writes are disabled until the server restarts after migration"));
        }
        UUID playerId = player.getUniqueId();
        // Besides measuring the cooldown, this timestamp is the key that every later
        // releaseCooldown call for this request must match.
        long now = System.currentTimeMillis();
        if (enforceCooldown) {
            // The slot is reserved before scheduling, so a second request arriving before the
            // first runs already sees time remaining.
            long remaining = reserveCooldown(playerId, now);
            if (remaining > 0L) {
                return RefreshRequest.cooldown(remaining);
            }
        }

        CompletableFuture<OperationResult> completion = new CompletableFuture<>();
        try {
            // The second callback runs if the task cannot run for this player; it releases the
            // reservation and fails the future so the caller is never left waiting.
            scheduler.runOnPlayerLater(
                    player,
                    1L,
                    () -> captureAndSave(player, playerId, now, enforceCooldown, completion),
                    () -> {
                        if (enforceCooldown) {
                            releaseCooldown(playerId, now);
                        }
                        completion.complete(OperationResult.failure("Player is no longer online"));
                    });
        } catch (RuntimeException exception) {
            if (enforceCooldown) {
                releaseCooldown(playerId, now);
            }
            return RefreshRequest.failed(OperationResult.failure(exception.getMessage()));
        }
        return RefreshRequest.accepted(completion);
    }

    public CompletableFuture<OperationResult> refreshAllInBatches(
            Collection<? extends Player> players) {
        if (playerData.isWriteFrozen()) {
            return CompletableFuture.completedFuture(OperationResult.failure(
                    "Storage writes are disabled until the server restarts after migration"));
        }
        FieldSchema fields = playerData.currentFields();
        // Copied so that later changes to the caller's collection cannot shift the indexes the
        // batch loop walks.
        List<Player> snapshot = new ArrayList<>(players);
        if (scheduler.isFolia()) {
            return refreshAcrossRegions(snapshot, fields, fields.columnNames());
        }
        return refreshInBatches(snapshot, fields, fields.columnNames());
    }

    public CompletableFuture<OperationResult> refreshColumnInBatches(
            Collection<? extends Player> players,
            String column) {
        if (playerData.isWriteFrozen()) {
            return CompletableFuture.completedFuture(OperationResult.failure(
                    "Storage writes are disabled until the server restarts after migration"));
        }
        FieldSchema fields = playerData.currentFields();
        // Selecting and then checking contains is how an unknown column is detected, before any
        // player is captured.
        FieldSchema selected = fields.select(Collections.singletonList(column));
        if (!selected.contains(column)) {
            return CompletableFuture.completedFuture(
                    OperationResult.failure("Column does not exist: " + column));
        }
        List<Player> snapshot = new ArrayList<>(players);
        if (scheduler.isFolia()) {
            return refreshAcrossRegions(snapshot, selected, selected.columnNames());
        }
        return refreshInBatches(snapshot, selected, selected.columnNames());
    }

    public void runForSender(CommandSender sender, Runnable action) {
        if (plugin.isEnabled()) {
            scheduler.runForSender(sender, action);
        }
    }

    private void captureAndSave(
            Player player,
            UUID playerId,
            long refreshStartedAt,
            boolean enforceCooldown,
            CompletableFuture<OperationResult> completion) {
        if (!player.isOnline()) {
            if (enforceCooldown) {
                releaseCooldown(playerId, refreshStartedAt);
            }
            completion.complete(OperationResult.failure("Player is no longer online"));
            return;
        }
        try {
            // The schema is read on the player's thread at capture time, and its own column list
            // goes to save, so the stored columns match what was rendered even if a reload lands
            // in between.
            FieldSchema fields = playerData.currentFields();
            PlayerSnapshot snapshot = renderer.capture(player, fields);
            playerData.save(snapshot, fields.columnNames()).whenComplete((result, error) -> {
                OperationResult finalResult = error == null
                        ? result
                        : OperationResult.failure(failureReason(error));
                // On failure the reservation is dropped before the future completes, so a caller
                // that retries on completion is not turned away by its own failed attempt.
                if (!finalResult.isSuccess() && enforceCooldown) {
                    releaseCooldown(playerId, refreshStartedAt);
                }
                completion.complete(finalResult);
                // On success the reservation stays in place until the delayed release; nothing was
                // reserved when the cooldown is 0.
                if (finalResult.isSuccess() && enforceCooldown && cooldownMillis > 0L) {
                    scheduleCooldownRelease(playerId, refreshStartedAt);
                }
            });
        } catch (RuntimeException exception) {
            if (enforceCooldown) {
                releaseCooldown(playerId, refreshStartedAt);
            }
            completion.complete(OperationResult.failure(exception.getMessage()));
        }
    }

    private void scheduleCooldownRelease(UUID playerId, long refreshStartedAt) {
        // With the default 10 s cooldown the delay is 10000 / 50 + 1 = 201 ticks.
        try {
            // Milliseconds to ticks (50 ms each), rounded up by one tick.
            scheduler.runDelayedGlobal(cooldownMillis / 50L + 1L,
                    () -> releaseCooldown(playerId, refreshStartedAt));
        } catch (RuntimeException exception) {
            // If the release cannot be scheduled, the cooldown is released at once so the player
            // is not locked out indefinitely.
            releaseCooldown(playerId, refreshStartedAt);
            plugin.getLogger().warning("Could not schedule refresh cooldown release: "
                    + exception.getMessage());
        }
    }

    private CompletableFuture<OperationResult> refreshAcrossRegions(
            List<Player> players,
            FieldSchema fields,
            List<String> columns) {
        // Required because a wave over zero players would never call finishedOne, so the returned
        // future would never complete.
        if (players.isEmpty()) {
            return CompletableFuture.completedFuture(OperationResult.success());
        }
        CompletableFuture<OperationResult> completion = new CompletableFuture<>();
        // Region threads add to this list at the same time, so it must be synchronized.
        List<PlayerSnapshot> snapshots = Collections.synchronizedList(new ArrayList<>());
        captureRegionWave(players, 0, fields, columns, snapshots, completion);
        return completion;
    }

    private void captureRegionWave(
            List<Player> players,
            int start,
            FieldSchema fields,
            List<String> columns,
            List<PlayerSnapshot> snapshots,
            CompletableFuture<OperationResult> completion) {
        // Each wave covers at most playersPerBatch players, and the next wave starts only after
        // every player in this one has counted down.
        int end = Math.min(players.size(), start + playersPerBatch);
        // Each player in the wave is meant to call finishedOne once, whether its task ran, was not
        // run, or was rejected; the call that brings the count to zero decides what happens next.
        AtomicInteger pending = new AtomicInteger(end - start);
        AtomicReference<String> failure = new AtomicReference<>();

        Runnable finishedOne = () -> {
            if (pending.decrementAndGet() != 0) {
                return;
            }
            // The first failure ends the whole refresh, and the snapshots captured so far are not
            // saved.
            String reason = failure.get();
            if (reason != null) {
                completion.complete(OperationResult.failure(reason));
                return;
            }
            // The next wave is started from whichever thread finished last in this one.
            if (end < players.size()) {
                captureRegionWave(players, end, fields, columns, snapshots, completion);
                return;
            }
            if (snapshots.isEmpty()) {
                completion.complete(OperationResult.success());
                return;
            }
            // Iterating a synchronized list needs its own lock, so the copy is taken inside the
            // block before it goes to the executor.
            List<PlayerSnapshot> copy;
            synchronized (snapshots) {
                copy = new ArrayList<>(snapshots);
            }
            playerData.saveAll(copy, columns).whenComplete((result, error) ->
                    completion.complete(error == null
                            ? result
                            : OperationResult.failure(failureReason(error))));
        };

        for (int i = start; i < end; i++) {
            Player player = players.get(i);
            try {
                scheduler.runOnPlayerLater(player, 1L, () -> {
                    try {
                        if (player.isOnline()) {
                            snapshots.add(renderer.capture(player, fields));
                        }
                    } catch (RuntimeException exception) {
                        // compareAndSet keeps only the first reason when several players fail in
                        // the same wave.
                        failure.compareAndSet(null,
                                exception.getMessage() == null
                                        ? "Placeholder rendering failed"
                                        : exception.getMessage());
                    } finally {
                        // In finally, so the count still drops when capture throws.
                        finishedOne.run();
                    }
                }, finishedOne);
            } catch (RuntimeException exception) {
                failure.compareAndSet(null,
                        exception.getMessage() == null
                                ? "Folia scheduler rejected the task"
                                : exception.getMessage());
                // A rejected schedule is counted as finished, so pending can still reach zero and
                // the refresh completes with the failure.
                finishedOne.run();
            }
        }
    }

    private CompletableFuture<OperationResult> refreshInBatches(
            List<Player> players,
            FieldSchema fields,
            List<String> columns) {
        CompletableFuture<OperationResult> completion = new CompletableFuture<>();
        processBatch(players, 0, fields, columns, completion);
        return completion;
    }

    private void processBatch(
            List<Player> players,
            int start,
            FieldSchema fields,
            List<String> columns,
            CompletableFuture<OperationResult> completion) {
        // Ends the chain; an empty player list completes successfully without touching the
        // database.
        if (start >= players.size()) {
            completion.complete(OperationResult.success());
            return;
        }

        int maximumEnd = Math.min(players.size(), start + playersPerBatch);
        long deadline = System.nanoTime() + renderTimeBudgetNanos;
        int end = start;
        List<PlayerSnapshot> snapshots = new ArrayList<>(maximumEnd - start);
        try {
            while (end < maximumEnd) {
                // The end > start test means at least one player is handled per batch even if the
                // budget is already used up, so the refresh always makes progress. For example,
                // with a 10 ms budget, if three captures take 12 ms the batch stops after those
                // three and the next batch starts three places later.
                if (end > start && System.nanoTime() >= deadline) {
                    break;
                }
                Player player = players.get(end);
                if (player.isOnline()) {
                    snapshots.add(renderer.capture(player, fields));
                }
                // Offline players are skipped but still advance the index.
                end++;
            }
        } catch (RuntimeException exception) {
            // A capture error aborts the rest of the refresh; batches saved earlier stay saved.
            completion.complete(OperationResult.failure(failureReason(exception)));
            return;
        }

        // Skips the database call when every player in this range was offline.
        CompletableFuture<OperationResult> save = snapshots.isEmpty()
                ? CompletableFuture.completedFuture(OperationResult.success())
                : playerData.saveAll(snapshots, columns);
        // An effectively final copy of end, for use inside the lambda.
        int nextStart = end;
        save.whenComplete((result, error) -> {
            if (error != null) {
                completion.complete(OperationResult.failure(failureReason(error)));
                return;
            }
            if (!result.isSuccess()) {
                completion.complete(result);
                return;
            }
            try {
                // The next batch runs as a new global task rather than in the save's completion
                // thread, which is the executor thread or the current thread if the save had
                // already completed.
                scheduler.runGlobal(() ->
                        processBatch(players, nextStart, fields, columns, completion));
            } catch (RuntimeException exception) {
                completion.complete(OperationResult.failure(failureReason(exception)));
            }
        });
    }

    /**
     * Unwraps one CompletionException layer, so a failure wrapped by the futures reports the inner
     * exception's message, or its class name when the message is blank.
     */
    private static String failureReason(Throwable throwable) {
        Throwable cause = throwable;
        if (cause instanceof CompletionException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        String message = cause.getMessage();
        return message == null || message.trim().isEmpty()
                ? cause.getClass().getSimpleName()
                : message;
    }

    /**
     * The map is concurrent, but reading the remaining time and then writing the entry must be one
     * step, or two simultaneous requests could both pass.
     */
    private synchronized long reserveCooldown(UUID playerId, long now) {
        long remaining = remainingCooldownUnsafe(playerId, now);
        // Records the reservation only when no time remains; with cooldownMillis 0 nothing is ever
        // stored.
        if (remaining <= 0L && cooldownMillis > 0L) {
            lastRefresh.put(playerId, now);
        }
        return remaining;
    }

    private void releaseCooldown(UUID playerId, long startedAt) {
        // The two-argument remove deletes the entry only while it still maps to startedAt.
        lastRefresh.remove(playerId, startedAt);
    }

    /**
     * Only called from the synchronized reserveCooldown. Example: with a 10000 ms cooldown,
     * previous at 1000 and now at 4000, elapsed is 3000 and 7000 ms remain.
     */
    private long remainingCooldownUnsafe(UUID playerId, long now) {
        if (cooldownMillis <= 0L) {
            return 0L;
        }
        Long previous = lastRefresh.get(playerId);
        if (previous == null) {
            return 0L;
        }
        long elapsed = now - previous;
        return elapsed >= cooldownMillis ? 0L : cooldownMillis - elapsed;
    }

    /**
     * A refresh request can be cooling down (no future, remaining time set), accepted (pending
     * future), or failed (already completed future).
     */
    public static final class RefreshRequest {
        private final long remainingCooldownMillis;
        private final CompletableFuture<OperationResult> future;

        private RefreshRequest(long remainingCooldownMillis, CompletableFuture<OperationResult> future) {
            this.remainingCooldownMillis = remainingCooldownMillis;
            this.future = future;
        }

        static RefreshRequest cooldown(long millis) {
            return new RefreshRequest(millis, null);
        }

        static RefreshRequest accepted(CompletableFuture<OperationResult> future) {
            return new RefreshRequest(0L, future);
        }

        static RefreshRequest failed(OperationResult result) {
            return new RefreshRequest(0L, CompletableFuture.completedFuture(result));
        }

        /**
         * Only cooldown() builds a request with a null future, so a null future means the cooldown
         * was hit.
         */
        public boolean isCoolingDown() {
            return future == null;
        }

        public long getRemainingCooldownMillis() {
            return remainingCooldownMillis;
        }

        public CompletableFuture<OperationResult> getFuture() {
            return future;
        }
    }
}
