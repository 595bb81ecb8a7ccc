package com.zoho.mqueue.consumer;

import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;

/**
 * Told by the batch consumer's streams when partitions are assigned or revoked.
 */
public interface MQRebalanceListener extends ConsumerRebalanceListener {
}
