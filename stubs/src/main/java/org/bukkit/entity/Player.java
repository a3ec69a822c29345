// Stand-in for the Bukkit API (host server): only the members PAPIStore and the stand-in server call.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface Player extends Entity, OfflinePlayer {
    String getLocale();

    int getPing();
}
