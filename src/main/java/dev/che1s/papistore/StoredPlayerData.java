/*
 * Holds an unchangeable snapshot of one stored player row: its id, name, update time and column
 * values. Null names and timestamps become empty strings. The values are copied into an
 * insertion-ordered map and wrapped as unmodifiable, so later changes to the caller's map never
 * show through.
 */
package dev.che1s.papistore;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class StoredPlayerData {
    private final UUID uniqueId;
    private final String playerName;
    private final String updatedAt;
    private final Map<String, String> values;

    public StoredPlayerData(
            UUID uniqueId,
            String playerName,
            String updatedAt,
            Map<String, String> values) {
        this.uniqueId = uniqueId;
        this.playerName = playerName == null ? "" : playerName;
        this.updatedAt = updatedAt == null ? "" : updatedAt;
        // The LinkedHashMap copy keeps the given map's iteration order; a null map throws
        // NullPointerException here.
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public Map<String, String> getValues() {
        return values;
    }
}
