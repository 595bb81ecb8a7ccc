/*
 * Stand-in for the configuration library com.zoho.conf, which no registry serves: only the members
 * this project calls. Settings are Java system properties (-Dkey=value or System.setProperty);
 * reload(key, value) stands for the library's reload of a changed setting.
 */
package com.zoho.conf;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class Configuration {

    private static final List<Map.Entry<Pattern, ConfigurationListener>> LISTENERS = new CopyOnWriteArrayList<>();

    public static String getString(String key) {
        return System.getProperty(key);
    }

    public static int getInteger(String key, int defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public static boolean getBoolean(String key, String defaultValue) {
        String value = getString(key);
        return Boolean.parseBoolean(value == null ? defaultValue : value.trim());
    }

    /**
     * Each pattern is a regular expression over keys, such as "mqueue.consumer.url.*".
     */
    public static void registerKeyPatterns(Set<String> keyPatterns, ConfigurationListener listener) {
        for (String keyPattern : keyPatterns) {
            LISTENERS.add(new SimpleEntry<>(Pattern.compile(keyPattern), listener));
        }
    }

    /**
     * Sets the value, then tells each listener whose pattern matches the key.
     */
    public static void reload(String key, String value) {
        System.setProperty(key, value);
        for (Map.Entry<Pattern, ConfigurationListener> entry : LISTENERS) {
            if (entry.getKey().matcher(key).matches()) {
                entry.getValue().valueChanged(key, value);
            }
        }
    }
}
