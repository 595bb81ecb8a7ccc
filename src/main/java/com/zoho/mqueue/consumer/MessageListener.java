package com.zoho.mqueue.consumer;

/**
 * Interface for processing messages one by one
 * @param <K> Key
 * @param <V> Value
 */
public interface MessageListener<K, V> {

    /**
     * User defined method for processing the message
     *
     * @param record The record
     */
    void processMessage(ConsumerRecord<K, V> record) throws Exception;
}
