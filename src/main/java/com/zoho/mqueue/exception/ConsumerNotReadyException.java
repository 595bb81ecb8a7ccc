package com.zoho.mqueue.exception;

/**
 * Thrown while a consumer is paused, so that its stream goes round again.
 */
public class ConsumerNotReadyException extends Exception {

    public ConsumerNotReadyException(String message) {
        super(message);
    }
}
