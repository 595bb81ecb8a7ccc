/*
 * Stand-in for the monitoring library com.zoho.instrument, which no registry serves: only the members
 * this project calls. It keeps in memory what it is given and sends nothing over a network.
 */
package com.zoho.instrument;

import com.zoho.instrument.transport.HandShake;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MonitoringClient {

    /** The metric clients registered, in order. */
    public static final Queue<MetricHolder.MetricHolderType> TCP_CLIENTS = new ConcurrentLinkedQueue<>();

    public static volatile boolean initialized;

    public static void initializeTCPClient(HandShake handShake, MetricHolder.MetricHolderType type) {
        TCP_CLIENTS.add(type);
    }

    public static void initialize() {
        initialized = true;
    }
}
