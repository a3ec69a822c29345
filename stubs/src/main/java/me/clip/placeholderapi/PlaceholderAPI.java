// Stand-in for PlaceholderAPI: expands %player_name% and %server_online% from the stand-in server's
// state and leaves every other %...% token as written, as PlaceholderAPI does for an expansion that
// is not installed.
package me.clip.placeholderapi;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private PlaceholderAPI() {
    }

    public static String setPlaceholders(Player player, String text) {
        if (text == null) {
            return null;
        }
        String result = text.replace("%server_online%", String.valueOf(Bukkit.getServer().getOnlinePlayers().size()));
        return player == null ? result : result.replace("%player_name%", player.getName());
    }
}
