/*
 * Stand-in for the monitoring library com.zoho.instrument, which no registry serves: only the members
 * this project calls. It keeps in memory what it is given and sends nothing over a network.
 */
package com.zoho.instrument.transport;

public class HandShake {

    public final String domain;
    public final String application;
    public final String host;
    public final String port;

    public HandShake(String domain, String application, String host, String port) {
        this.domain = domain;
        this.application = application;
        this.host = host;
        this.port = port;
    }
}
