/*
 * Holds one player's uuid, name and rendered column values. The constructor copies the given map
 * into an insertion-ordered LinkedHashMap and wraps it unmodifiable, so later changes to the
 * caller's map don't show. getValue returns null for a column that isn't in the map.
 */
package dev.che1s.papistore;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Immutable values rendered for one player at one moment, keyed by column.
 */
public final class PlayerSnapshot {
    private final UUID uniqueId;
    private final String playerName;
    private final Map<String, String> values;

    public PlayerSnapshot(UUID uniqueId, String playerName, Map<String, String> values) {
        this.uniqueId = uniqueId;
        this.playerName = playerName;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getValue(String column) {
        return values.get(column);
    }
}
