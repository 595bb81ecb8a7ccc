/*
 * Runs one stream of a batch consumer on its own thread, with its own KafkaConsumer subscribed to
 * the consumer's single topic. Records from each poll are gathered into a batch. The batch goes to
 * the listener when it reaches the batch size or when the batch wait runs out, and its offsets are
 * committed synchronously after the listener returns. Before each poll, checkAndBlockConsumer may
 * hold the loop. shutdown, called from another thread, wakes the client so that run leaves its
 * loop, and run then closes the client.
 */
package com.zoho.mqueue.consumer;

import com.zoho.mqueue.exception.ConsumerNotReadyException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.WakeupException;

/**
 * One stream of the batch consumer: polls its own KafkaConsumer and hands the listener lists of at
 * most the batch size, or of what came within the batch wait, committing each list once handed.
 */
class ConsumerStream<K, V> implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(ConsumerStream.class.getName());

    /**
     * Source of the topic, group, batch size, batch wait, listener and client properties shared by
     * all streams of one consumer.
     */
    private final BatchMessageConsumer<K, V> consumer;
    private final int streamId;
    private final KafkaConsumer<byte[], byte[]> kafkaConsumer;
    /**
     * Replaced by a new list after each hand-off rather than cleared, so a listener that keeps the
     * list it was given does not see it emptied.
     */
    private List<ConsumerRecord<K, V>> batch = new ArrayList<>();
    /**
     * Wall-clock time in milliseconds at which the current batch is handed on even if it is short.
     */
    private long deadline;

    ConsumerStream(BatchMessageConsumer<K, V> consumer, int streamId) {
        this.consumer = consumer;
        this.streamId = streamId;
        // KafkaConsumer is not safe for use by several threads, so each stream owns one; wakeup is
        // the only call made on it from outside.
        this.kafkaConsumer = new KafkaConsumer<>(consumer.consumerProp);
    }

    @Override
    public void run() {
        LOGGER.log(Level.INFO, "Inside run, stream Id: {0}, group: {1}, topic: {2}", new Object[]{streamId, consumer.getConsumerGroup(), consumer.getTopic()}); //No I18N
        try {
            List<String> topics = Collections.singletonList(consumer.getTopic());
            if (consumer.getRebalanceListener() != null) {
                kafkaConsumer.subscribe(topics, consumer.getRebalanceListener());
            } else {
                kafkaConsumer.subscribe(topics);
            }
            // The first batch wait starts once the subscription is made.
            deadline = System.currentTimeMillis() + consumer.getBatchWaitMaxMs();
            while (true) {
                try {
                    consumer.checkAndBlockConsumer();
                } catch (ConsumerNotReadyException e) {
                    // While paused, the loop goes straight back to the check without polling, and
                    // the deadline is not moved.
                    continue;
                }
                // Polls for the time left until the deadline, but for at least 1 ms, because poll
                // rejects a negative timeout; e.g. with 300 ms left it waits up to 300 ms, and
                // once the deadline has passed it waits 1 ms.
                for (org.apache.kafka.clients.consumer.ConsumerRecord<byte[], byte[]> record : kafkaConsumer.poll(Math.max(1, deadline - System.currentTimeMillis()))) {
                    batch.add(new ConsumerRecord<K, V>(record, consumer));
                    // Checked for every record, so one large poll is split: with a batch size of
                    // 100 and 250 records polled, two lists of 100 are handed on and 50 are
                    // carried into the next batch.
                    if (batch.size() >= consumer.getBatchSize()) {
                        handOn();
                    }
                }
                // handOn on an empty batch only resets the deadline.
                if (System.currentTimeMillis() >= deadline) {
                    handOn();
                }
            }
        } catch (InterruptedException | WakeupException e) {
            LOGGER.log(Level.INFO, "Stream {0} of group {1} has been stopped", new Object[]{streamId, consumer.getConsumerGroup()});
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while message processing", e);
        } finally {
            // Runs on every exit from the loop, so the client's connections are released.
            kafkaConsumer.close();
        }
    }

    /**
     * The listener runs before the commit, so records are committed only after the listener has
     * returned without throwing.
     */
    private void handOn() throws Exception {
        if (!batch.isEmpty()) {
            consumer.getListener().processBatchMessage(batch);
            Map<TopicPartition, OffsetAndMetadata> offsets = new HashMap<>();
            for (ConsumerRecord<K, V> record : batch) {
                // One entry per partition; later records of a partition overwrite earlier ones, so
                // records at offsets 5, 6 and 7 of partition 0 commit 8, the next offset to read.
                offsets.put(new TopicPartition(record.getTopic(), record.getPartition()), new OffsetAndMetadata(record.getOffset() + 1));
            }
            kafkaConsumer.commitSync(offsets);
            batch = new ArrayList<>();
        }
        // A new batch wait starts after every hand-off, full or not.
        deadline = System.currentTimeMillis() + consumer.getBatchWaitMaxMs();
    }

    /**
     * Ends the loop: a poll under way, or the next one, throws WakeupException.
     */
    void shutdown() {
        // wakeup is the KafkaConsumer call that may be made from any thread.
        kafkaConsumer.wakeup();
    }
}
