/*
 * Holds the three outcomes of a player lookup: found with data, not found, or failed with a
 * reason. Not found is encoded by both fields being null. failure(null) substitutes default text
 * so isFailure still reports true, and a failed result never counts as found.
 */
package dev.che1s.papistore;

public final class PlayerQueryResult {
    private final StoredPlayerData playerData;
    private final String failureReason;

    private PlayerQueryResult(StoredPlayerData playerData, String failureReason) {
        this.playerData = playerData;
        this.failureReason = failureReason;
    }

    public static PlayerQueryResult found(StoredPlayerData playerData) {
        return new PlayerQueryResult(playerData, null);
    }

    public static PlayerQueryResult notFound() {
        return new PlayerQueryResult(null, null);
    }

    public static PlayerQueryResult failure(String reason) {
        return new PlayerQueryResult(null, reason == null ? "Database query failed" : reason);
    }

    public boolean isFound() {
        return playerData != null;
    }

    public boolean isFailure() {
        return failureReason != null;
    }

    public StoredPlayerData getPlayerData() {
        return playerData;
    }

    public String getFailureReason() {
        return failureReason;
    }
}
