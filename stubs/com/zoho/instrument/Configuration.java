/*
 * Stand-in for the monitoring library com.zoho.instrument, which no registry serves: only the members
 * this project calls. It keeps in memory what it is given and sends nothing over a network.
 */
package com.zoho.instrument;

import java.nio.file.Files;
import java.nio.file.Paths;

public class Configuration {

    /** The contents of the last file loaded. */
    public static volatile String loaded;

    /**
     * Reads the given file; throws when it is missing.
     */
    public static void load(String file, boolean reload) throws Exception {
        loaded = new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
    }
}
