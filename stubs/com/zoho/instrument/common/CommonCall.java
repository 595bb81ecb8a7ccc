/*
 * Stand-in for the monitoring library com.zoho.instrument, which no registry serves: only the members
 * this project calls. It keeps in memory what it is given and sends nothing over a network.
 */
package com.zoho.instrument.common;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CommonCall {

    public enum OperationType { READ, COMMIT, FETCH }

    /** The calls completed, in order. */
    public static final Queue<CommonCall> COMPLETED = new ConcurrentLinkedQueue<>();

    public volatile long startTime;
    public volatile long endTime;
    public volatile boolean started;
    public volatile Exception exception;

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void start() {
        started = true;
    }

    public void complete() {
        COMPLETED.add(this);
    }

    public void complete(Exception exception) {
        this.exception = exception;
        complete();
    }
}
