package com.zoho.mqueue.consumer;

import java.util.List;

/**
 * Interface for batch message processing
 * @param <K> Key
 * @param <V> Value
 */
public interface BatchMessageListener<K, V> {

    /**
     * User defined method for processing the batch message
     *
     * @param records Collection of records
     */
    void processBatchMessage(List<ConsumerRecord<K, V>> records) throws Exception;
}
