/*
 * Immutable success/failure flag with a reason that is "" on success and never null.
 */
package dev.che1s.papistore;

/**
 * Explicit result for a player-data operation.
 */
public final class OperationResult {
    private final boolean success;
    private final String failureReason;

    private OperationResult(boolean success, String failureReason) {
        this.success = success;
        this.failureReason = failureReason;
    }

    public static OperationResult success() {
        return new OperationResult(true, "");
    }

    /**
     * Null or blank reasons become "Unknown database error"; others are trimmed, e.g. "  timeout "
     * becomes "timeout".
     */
    public static OperationResult failure(String failureReason) {
        String safeReason = failureReason == null || failureReason.trim().isEmpty()
                ? "Unknown database error" : failureReason.trim();
        return new OperationResult(false, safeReason);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getFailureReason() {
        return failureReason;
    }
}
