// Stand-in for the Bukkit API (host server): only the members PAPIStore and the stand-in server call.
package org.bukkit.command;

import java.util.Collections;
import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }

    /** Runs the executor; a disabled plug-in or a missing executor refuses the command. */
    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // A disabled owner or unset executor gives a message and false; Bukkit throws
        // CommandException when disabled and makes the plug-in the default executor.
        if (!owningPlugin.isEnabled() || executor == null) {
            sender.sendMessage("Cannot execute command '" + commandLabel + "': " + owningPlugin.getName() + " is disabled");
            return false;
        }
        return executor.onCommand(sender, this, commandLabel, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (!owningPlugin.isEnabled() || completer == null) {
            return Collections.emptyList();
        }
        List<String> result = completer.onTabComplete(sender, this, alias, args);
        return result == null ? Collections.<String>emptyList() : result;
    }
}
