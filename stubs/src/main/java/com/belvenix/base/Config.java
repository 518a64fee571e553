/*
 * Stand-in for the framework's server settings (stubs/, not part of the harness): the properties
 * of server.properties, read from the class path.
 */
package com.belvenix.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class Config {

    private static Config global;

    private final Properties settings = new Properties();

    public static synchronized Config getGlobal() {
        if (global == null) {
            global = new Config();
            try (InputStream in = Config.class.getClassLoader().getResourceAsStream("server.properties")) {
                if (in != null) global.settings.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return global;
    }

    public String getString(String key) {
        return settings.getProperty(key);
    }
}
