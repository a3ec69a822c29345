// Stand-in for the Bukkit API (host server): only the members PAPIStore and the stand-in server call.
package org.bukkit.command;

import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
    void sendMessage(String message);

    String getName();
}
