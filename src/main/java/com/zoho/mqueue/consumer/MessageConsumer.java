/*
 * Consumes one topic record by record through the ZooKeeper-based consumer connector. A listener
 * is required when the consumer is built; its properties come from config in AbstractConsumer.
 * start fixes the number of streams, creates the connector and submits one StreamProcessor per
 * stream to a fixed pool of that size. shutdown goes through killStreams, which sets the kill flag
 * and then shuts down the connector and the pool. commitOffset and killStreams act on the
 * connector, which exists only after start.
 */
package com.zoho.mqueue.consumer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.consumer.KafkaStream;
import kafka.javaapi.consumer.ConsumerConnector;

/**
 * Record-by-record consumer over the ZooKeeper-based consumer connector
 *
 * @param <K> Key
 * @param <V> Value
 */
public class MessageConsumer<K, V> extends AbstractConsumer {

    private static final Logger LOGGER = Logger.getLogger(MessageConsumer.class.getName());

    private final MessageListener<K, V> listener;
    private ConsumerConnector connector;
    private ExecutorService executor;

    /**
     * @param topic         Topic name
     * @param consumerGroup Name for this consumer group
     * @param listener      Implementation of MessageListener
     * @throws Exception
     */
    public MessageConsumer(String topic, String consumerGroup, MessageListener<K, V> listener) throws Exception {
        // Checked before config, so no configuration work is done for a consumer without a
        // listener.
        if (listener == null) {
            throw new Exception("Listener class is not configured!! Please set listener class");
        }
        this.listener = listener;
        super.config(topic, consumerGroup);
    }

    /**
     * @param numThreads No of consumer thread streams, kept within 1 and the partition count
     * @throws Exception
     */
    @Override
    public void start(int numThreads) throws Exception {
        // Example: 8 threads asked for on a 3-partition topic gives 3 streams, and 0 gives 1.
        this.numThread = Math.max(1, Math.min(numThreads, partitions));
        connector = Consumer.createJavaConsumerConnector(new ConsumerConfig(consumerProp));
        // One map entry asks for numThread streams of the topic, and the same topic picks out the
        // list returned.
        List<KafkaStream<byte[], byte[]>> streams = connector.createMessageStreams(Collections.singletonMap(getTopic(), numThread)).get(getTopic());
        // One thread per stream, so each stream is read by its own StreamProcessor.
        executor = Executors.newFixedThreadPool(numThread);

        LOGGER.log(Level.INFO, "Group: " + this.consumerGroup + ", Stream size: " + this.numThread);

        // Stream ids start at 1 and increase in the order the connector lists the streams.
        int streamId = 1;
        for (KafkaStream<byte[], byte[]> stream : streams) {
            executor.submit(new StreamProcessor<>(stream, streamId++, this));
        }
        // Called once the streams are submitted.
        checkForPendingSwitch();
    }

    @Override
    public void start() throws Exception {
        start(1);
    }

    @Override
    public void shutdown() {
        LOGGER.info("Calling shutdown for Consumer group " + consumerGroup);
        killStreams();
    }

    /**
     * Commits the offsets of the records the streams have moved past.
     */
    @Override
    public void commitOffset() {
        connector.commitOffsets();
    }

    @Override
    void killStreams() {
        LOGGER.log(Level.INFO, "Killing streams..");
        // The flag is set before the connector is shut down.
        killStreamStatus.set(true);
        // Before start, neither the connector nor the pool exists, so only the flag is set.
        if (connector != null) {
            connector.shutdown();
            // shutdownNow interrupts the pool threads once the connector has been shut down.
            executor.shutdownNow();
        }
    }

    boolean getAutoCommitConf() {
        // Auto commit is taken as on unless the property says otherwise; ConsumerRecord.isMoveNext
        // reads this to choose when the stream may move past a record.
        return Boolean.parseBoolean(consumerProp.getProperty("auto.commit.enable", "true"));
    }

    String[] getConsumerHosts() {
        return consumerHosts;
    }

    MessageListener<K, V> getListener() {
        return listener;
    }
}
