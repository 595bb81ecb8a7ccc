/*
 * Stand-in for the configuration library com.zoho.conf, which no registry serves: only the members
 * this project calls.
 */
package com.zoho.conf;

/**
 * Told of a reloaded setting whose key matches a pattern it was registered for.
 */
public interface ConfigurationListener {

    void valueChanged(String key, String value);
}
