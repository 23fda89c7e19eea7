// Stand-in for the Bukkit API, which no registry here serves: only the members that BraviRia and
// the stand-in server call.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A view of one map of keys; a dotted path leads through nested maps, which are sections. */
public class ConfigurationSection {
    protected final Map<String, Object> map;

    protected ConfigurationSection(Map<String, Object> map) {
        this.map = map;
    }

    /** The map that holds the last key of path, or null; with create, missing sections are made. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> parent(String path, boolean create) {
        Map<String, Object> current = map;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = current.get(keys[i]);
            if (!(next instanceof Map)) {
                if (!create) {
                    return null;
                }
                next = new LinkedHashMap<String, Object>();
                current.put(keys[i], next);
            }
            current = (Map<String, Object>) next;
        }
        return current;
    }

    /** Makes the sections that lead to key in section, and returns key. */
    public static String createPath(ConfigurationSection section, String key) {
        section.parent(key, true);
        return key;
    }

    private Object get(String path) {
        if (path.isEmpty()) {
            return map;
        }
        Map<String, Object> parent = parent(path, false);
        return parent == null ? null : parent.get(path.substring(path.lastIndexOf('.') + 1));
    }

    /** The top-level keys in file order; deep keys are not offered. */
    public Set<String> getKeys(boolean deep) {
        return map.keySet();
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public boolean isSet(String path) {
        return get(path) != null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof Map;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof Map ? new ConfigurationSection((Map<String, Object>) value) : null;
    }

    public void set(String path, Object value) {
        parent(path, true).put(path.substring(path.lastIndexOf('.') + 1), value);
    }
}
