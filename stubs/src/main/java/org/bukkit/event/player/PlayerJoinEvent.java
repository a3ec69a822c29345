// Stand-in for the Bukkit API (host server): only the members PAPIStore and the stand-in server call.
// The join message is not shown by the stand-in server, so it is not kept.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player playerJoined, String joinMessage) {
        super(playerJoined);
    }
}
