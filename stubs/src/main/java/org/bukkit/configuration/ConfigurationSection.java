// Stand-in for the Minecraft server's API (Bukkit): only what SpigotStealth and the stand-in server use.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Nested values addressed by dotted paths such as "messages.progress".
 */
public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String path) {
        // An empty path gives null here, where Bukkit returns the section itself; no defaults are
        // consulted.
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection child
            ? child.get(path.substring(dot + 1))
            : null;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(getValues(deep).keySet());
    }

    /**
     * Deep values list each section under its own path and then its contents under dotted paths.
     */
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        values.forEach((key, value) -> {
            result.put(key, value);
            if (deep && value instanceof ConfigurationSection child) {
                child.getValues(true).forEach((childKey, childValue) -> result.put(key + '.' + childKey, childValue));
            }
        });
        return result;
    }

    /**
     * Creates the sections on the path; a null value removes the key.
     */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                values.remove(path);
            } else {
                values.put(path, value);
            }
            return;
        }
        String key = path.substring(0, dot);
        ConfigurationSection child = getConfigurationSection(key);
        if (child == null) {
            if (value == null) {
                return;
            }
            child = new ConfigurationSection();
            values.put(key, child);
        }
        child.set(path.substring(dot + 1), value);
    }

    /**
     * Replaces the contents with a parsed YAML map, each nested map becoming a section. A key
     * without a value is left out, as set(key, null) would.
     */
    protected void replaceWith(Map<?, ?> map) {
        values.clear();
        map.forEach((key, value) -> {
            if (value instanceof Map<?, ?> nested) {
                ConfigurationSection child = new ConfigurationSection();
                child.replaceWith(nested);
                values.put(String.valueOf(key), child);
            } else if (value != null) {
                values.put(String.valueOf(key), value);
            }
        });
    }

    /**
     * Plain nested maps, as YAML writes them.
     */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key, value instanceof ConfigurationSection child ? child.toMap() : value));
        return map;
    }
}
