// Stand-in for the Bukkit API (host server): a section of a configuration tree; paths use '.'.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps one section's values in an insertion-ordered map and walks dotted paths through nested
 * sections, creating missing ones on writes, while reads fall back to the root's defaults at the
 * same full path. The separator is always '.', unlike Bukkit, where the root's options can set
 * another.
 */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<String, Object>();
    private final Configuration root;
    private final String fullPath;

    protected MemorySection() {
        if (!(this instanceof Configuration)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        this.root = (Configuration) this;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String path) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? path : parent.fullPath + "." + path;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // Keys come only from this section's own map, unlike Bukkit, which also adds the default
        // section's keys when the root's copyDefaults option is on; this stub has no such option.
        Set<String> keys = new LinkedHashSet<String>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection) {
                for (String child : ((MemorySection) entry.getValue()).getKeys(true)) {
                    keys.add(entry.getKey() + "." + child);
                }
            }
        }
        return keys;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        MemorySection section = parentOf(path, false);
        Object value = section == null ? null : section.map.get(lastKey(path));
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        if (value != null) {
            parentOf(path, true).map.put(lastKey(path), value);
            return;
        }
        MemorySection section = parentOf(path, false);
        if (section != null) {
            section.map.remove(lastKey(path));
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection parent = parentOf(path, true);
        MemorySection created = new MemorySection(parent, lastKey(path));
        parent.map.put(lastKey(path), created);
        return created;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path, int def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path, def);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    /** A section that only the defaults hold is created empty, so its keys fall back to them. */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
        }
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    /** Plain nested maps, for writing the tree out. */
    protected Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            result.put(entry.getKey(), value instanceof MemorySection ? ((MemorySection) value).toMap() : value);
        }
        return result;
    }

    /** Fills this section from nested maps, turning each map into a section. */
    protected void fromMap(Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map) {
                ((MemorySection) createSection(key)).fromMap((Map<?, ?>) entry.getValue());
            } else {
                map.put(key, entry.getValue());
            }
        }
    }

    private Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    private MemorySection parentOf(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) != -1) {
            String key = path.substring(start, dot);
            Object next = section.map.get(key);
            if (!(next instanceof MemorySection)) {
                if (!create) {
                    return null;
                }
                next = new MemorySection(section, key);
                section.map.put(key, next);
            }
            section = (MemorySection) next;
            start = dot + 1;
        }
        return section;
    }

    private static String lastKey(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }
}
