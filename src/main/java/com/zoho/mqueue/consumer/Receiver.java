package com.zoho.mqueue.consumer;

/**
 * What an application calls on a consumer.
 */
public interface Receiver {

    void start(int numThreads) throws Exception;

    void start() throws Exception;

    void shutdown() throws Exception;

    void commitOffset();
}
