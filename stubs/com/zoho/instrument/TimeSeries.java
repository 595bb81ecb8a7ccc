/*
 * Stand-in for the monitoring library com.zoho.instrument, which no registry serves: only the members
 * this project calls. It keeps in memory what it is given and sends nothing over a network.
 */
package com.zoho.instrument;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TimeSeries {

    /** The highest value given, per "module/key/type/name". */
    public static final Map<String, Long> MAX = new ConcurrentHashMap<>();

    public static void max(ParamVO param) {
        MAX.merge(param.module + "/" + param.key + "/" + param.type + "/" + param.name, param.value, Math::max);
    }
}
