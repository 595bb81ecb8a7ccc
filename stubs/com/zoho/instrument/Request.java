/*
 * Stand-in for the monitoring library com.zoho.instrument, which no registry serves: only the members
 * this project calls. It keeps in memory what it is given and sends nothing over a network.
 */
package com.zoho.instrument;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Request {

    public enum requestType { HTTP_REQUEST, MQCONSUMER_REQUEST }

    /** The requests completed, in order. */
    public static final Queue<Request> COMPLETED = new ConcurrentLinkedQueue<>();

    public volatile String url;
    public volatile int type;
    public volatile Exception exception;

    public void setURL(String url) {
        this.url = url;
    }

    public void setRequestType(int type) {
        this.type = type;
    }

    public void complete() {
        COMPLETED.add(this);
    }

    public void complete(Exception exception) {
        this.exception = exception;
        complete();
    }
}
