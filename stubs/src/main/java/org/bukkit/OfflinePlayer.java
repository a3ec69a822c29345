// Stand-in for the Bukkit API (host server): only the members PAPIStore and the stand-in server call.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();
}
