// Stand-in for a player connected to the host server: what the stand-in server's console lines set.
package dev.che1s.standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uniqueId;
    private final String locale;
    volatile Location location;
    volatile boolean online = true;

    StandInPlayer(StandInServer server, String name, String locale, World world) {
        this.server = server;
        this.name = name;
        // Offline-mode UUID, as a server without online mode derives it from the name.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.locale = locale;
        this.location = new Location(world, 0, 64, 0);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public String getLocale() {
        return locale;
    }

    @Override
    public int getPing() {
        // Always 0 in this stub, where Bukkit reports the player's measured latency.
        return 0;
    }

    @Override
    public Location getLocation() {
        // Returns the stored object itself, where Bukkit returns a new copy on each call.
        return location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public void sendMessage(String message) {
        server.print("[to " + name + "] " + ChatColor.stripColor(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(this, permission);
    }
}
