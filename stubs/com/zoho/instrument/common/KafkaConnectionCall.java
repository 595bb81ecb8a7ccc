/*
 * Stand-in for the monitoring library com.zoho.instrument, which no registry serves: only the members
 * this project calls. It keeps in memory what it is given and sends nothing over a network.
 */
package com.zoho.instrument.common;

public class KafkaConnectionCall extends CommonCall {

    public volatile String destination;

    public void setDestination(String destination) {
        this.destination = destination;
    }
}
