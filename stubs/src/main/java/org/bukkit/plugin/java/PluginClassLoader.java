// Stand-in for the Bukkit API (host server): the class loader of one plug-in jar.
package org.bukkit.plugin.java;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Unlike Bukkit's, this loader does not look up classes from other plug-ins.
 */
final class PluginClassLoader extends URLClassLoader {
    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final File file;

    PluginClassLoader(ClassLoader parent, Server server, PluginDescriptionFile description, File dataFolder, File file)
            throws MalformedURLException {
        super(new URL[] {file.toURI().toURL()}, parent);
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
    }

    void initialize(JavaPlugin plugin) {
        plugin.init(server, description, dataFolder, file, this);
    }
}
