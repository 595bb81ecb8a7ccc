/*
 * Stand-in for the monitoring library com.zoho.instrument, which no registry serves: only the members
 * this project calls. It keeps in memory what it is given and sends nothing over a network.
 */
package com.zoho.instrument;

public class InstrumentManager {

    private static final ThreadLocal<Request> CURRENT = new ThreadLocal<>();

    public static void startInstrumentation() {
        CURRENT.set(new Request());
    }

    public static Request getCurrentRequest() {
        return CURRENT.get();
    }

    public static void finishInstrumentation() {
        CURRENT.remove();
    }
}
