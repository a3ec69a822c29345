// Stand-in for the Bukkit API (host server): loads, enables and disables plug-in jars.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    private final Server server;

    public JavaPluginLoader(Server server) {
        this.server = server;
    }

    /** Creates the main class in its own class loader; the data folder is plugins/<name>. */
    public JavaPlugin loadPlugin(File file, PluginDescriptionFile description) throws Exception {
        File dataFolder = new File(file.getParentFile(), description.getName());
        PluginClassLoader loader = new PluginClassLoader(getClass().getClassLoader(), server, description, dataFolder, file);
        return Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
    }

    /**
     * Unlike Bukkit, no PluginEnableEvent is fired and a plugin that is not a JavaPlugin is not
     * rejected up front.
     */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable ex) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName(), ex);
            disablePlugin(plugin);
        }
    }

    /**
     * Unlike Bukkit, no PluginDisableEvent is fired.
     */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable ex) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), ex);
        }
    }
}
