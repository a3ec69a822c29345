// Stand-in for the Bukkit API (host server): YAML files read and written through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() {
        return options;
    }

    /** The header is written as '#' comment lines above the values. */
    @Override
    public String saveToString() {
        StringBuilder builder = new StringBuilder();
        if (options.header() != null) {
            for (String line : options.header().split("\n", -1)) {
                builder.append("# ").append(line).append('\n');
            }
            builder.append('\n');
        }
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        dumper.setWidth(Integer.MAX_VALUE);
        if (!map.isEmpty()) {
            builder.append(new Yaml(dumper).dump(toMap()));
        }
        return builder.toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        // Leading '#' lines are not read back into options().header() here, unlike Bukkit's
        // YamlConfiguration, which keeps them as the header.
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException ex) {
            throw new InvalidConfigurationException("Invalid YAML", ex);
        }
        if (loaded != null && !(loaded instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.", null);
        }
        map.clear();
        if (loaded != null) {
            fromMap((Map<?, ?>) loaded);
        }
    }

    /** A missing file gives an empty configuration; an unreadable one is logged and gives one too. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // An absent file reads as empty.
        } catch (IOException | InvalidConfigurationException ex) {
            // Failures go to the root logger here, whereas Bukkit logs them through
            // Bukkit.getLogger().
            Logger.getLogger("").log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException ex) {
            Logger.getLogger("").log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }
}
