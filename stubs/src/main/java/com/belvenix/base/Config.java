/*
 * Stand-in for the framework's server settings (stubs/, not part of the harness): the properties
 * of server.properties, read from the class path, which the server may change while it runs.
 */
package com.belvenix.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Config {

    private static Config global;

    private final Map<String,Object> settings = new ConcurrentHashMap<String,Object>();

    public static synchronized Config getGlobal() {
        if (global == null) {
            global = new Config();
            Properties properties = new Properties();
            try (InputStream in = Config.class.getClassLoader().getResourceAsStream("server.properties")) {
                if (in != null) properties.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            for (String key : properties.stringPropertyNames()) global.put(key, properties.getProperty(key));
        }
        return global;
    }

    public Object get(String key) {
        return settings.get(key);
    }

    public String getString(String key) {
        Object value = settings.get(key);
        return value == null ? null : value.toString();
    }

    public void put(String key, Object value) {
        settings.put(key, value);
    }

    public void remove(String key) {
        settings.remove(key);
    }

    public Set<String> keySet() {
        return settings.keySet();
    }

    public boolean isEmpty() {
        return settings.isEmpty();
    }

    /** The settings under prefix, keyed relative to it: "sql.Mysql" gives "driver.url" for "sql.Mysql.driver.url". */
    public Config getSubtree(String prefix) {
        Config subtree = new Config();
        for (Map.Entry<String,Object> setting : settings.entrySet()) {
            if (setting.getKey().startsWith(prefix + ".")) {
                subtree.put(setting.getKey().substring(prefix.length() + 1), setting.getValue());
            }
        }
        return subtree;
    }

    public void clearSubtree(String prefix) {
        settings.keySet().removeIf(key -> key.startsWith(prefix + "."));
    }
}
