// Stand-in for the Minecraft server's Bukkit API: a section of a configuration, addressed by
// dotted paths, keeping keys in the order they were set; the root may hold defaults.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

public class ConfigurationSection {

    private final Map<String, Object> map = new LinkedHashMap<String, Object>();
    private final ConfigurationSection root;
    private final String fullPath;

    /** A root section. */
    protected ConfigurationSection() {
        this.root = this;
        this.fullPath = "";
    }

    private ConfigurationSection(ConfigurationSection root, String fullPath) {
        this.root = root;
        this.fullPath = fullPath;
    }

    /** The defaults of the root, if it has any. */
    protected FileConfiguration getDefaultsOfRoot() {
        return root == this ? null : root.getDefaultsOfRoot();
    }

    /** The value set at the path in this configuration itself, or null. */
    private Object getOwn(String path) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = section.map.get(parts[i]);
            if (!(child instanceof ConfigurationSection)) {
                return null;
            }
            section = (ConfigurationSection) child;
        }
        return section.map.get(parts[parts.length - 1]);
    }

    /** The value at the path, from the defaults when it is not set here. */
    public Object get(String path) {
        // An empty path gives the value under the key "" here; Bukkit returns the section itself.
        Object value = getOwn(path);
        FileConfiguration defaults = getDefaultsOfRoot();
        if (value == null && defaults != null) {
            value = ((ConfigurationSection) defaults).getOwn(fullPath.isEmpty() ? path : fullPath + "." + path);
        }
        return value;
    }

    /** Sets the value at the path, making the sections on the way; null removes it. */
    public void set(String path, Object value) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = section.map.get(parts[i]);
            if (!(child instanceof ConfigurationSection)) {
                if (value == null) {
                    return;
                }
                String childPath = section.fullPath.isEmpty() ? parts[i] : section.fullPath + "." + parts[i];
                child = new ConfigurationSection(root, childPath);
                section.map.put(parts[i], child);
            }
            section = (ConfigurationSection) child;
        }
        String key = parts[parts.length - 1];
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof Map) {
            ConfigurationSection child = section.createSection(key);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                child.set(String.valueOf(entry.getKey()), entry.getValue());
            }
        } else {
            section.map.put(key, value);
        }
    }

    private ConfigurationSection createSection(String key) {
        ConfigurationSection child = new ConfigurationSection(root, fullPath.isEmpty() ? key : fullPath + "." + key);
        map.put(key, child);
        return child;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    /** The keys set here, in order; deep adds the keys under each section as dotted paths. */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<String>(getValues(deep).keySet());
    }

    /** The values set here, in order; deep adds the values under each section as dotted paths. */
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
            if (deep && entry.getValue() instanceof ConfigurationSection) {
                for (Map.Entry<String, Object> inner : ((ConfigurationSection) entry.getValue()).getValues(true).entrySet()) {
                    values.put(entry.getKey() + "." + inner.getKey(), inner.getValue());
                }
            }
        }
        return values;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        // A section found only in the defaults is returned as it is here; Bukkit makes a new
        // section of its own at the path.
        Object value = get(path);
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }

    /** The text of whatever is set at the path, sections included. */
    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public String getString(String path, String def) {
        Object value = getOwn(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path, int def) {
        Object value = getOwn(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public double getDouble(String path, double def) {
        Object value = getOwn(path);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = getOwn(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    /** A new, changeable list of the texts of the list at the path; empty when there is none. */
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<String>();
        // Any non-null item is kept here; Bukkit keeps only strings and primitive wrappers.
        Object value = get(path);
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item != null) {
                    list.add(item.toString());
                }
            }
        }
        return list;
    }

    /** Plain nested maps of everything set here, for writing out. */
    protected Map<String, Object> toPlainMap() {
        Map<String, Object> plain = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            plain.put(entry.getKey(), value instanceof ConfigurationSection ? ((ConfigurationSection) value).toPlainMap() : value);
        }
        return plain;
    }

    @Override
    public String toString() {
        return "ConfigurationSection[path='" + fullPath + "']";
    }
}
