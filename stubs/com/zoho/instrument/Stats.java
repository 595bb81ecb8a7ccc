/*
 * Stand-in for the monitoring library com.zoho.instrument, which no registry serves: only the members
 * this project calls. It keeps in memory what it is given and sends nothing over a network.
 */
package com.zoho.instrument;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Stats {

    public enum Scope { GLOBAL }

    /** Per key, the sum and the count of the values metered. */
    public static final Map<String, long[]> METERS = new ConcurrentHashMap<>();

    public static final Map<String, Long> COUNTERS = new ConcurrentHashMap<>();

    public static void meter(Scope scope, String key, long time, long value) {
        METERS.merge(key, new long[]{value, 1}, (a, b) -> new long[]{a[0] + b[0], a[1] + b[1]});
    }

    public static void increment(String key, long time, long value) {
        COUNTERS.merge(key, value, Long::sum);
    }
}
