/*
 * Runs batch consumption for one topic and group: each ConsumerStream task runs on a fixed thread
 * pool, and the batch listener receives record lists. The constructor marks the instance as batch
 * before the base config, so batch properties and Kafka URLs are used, and then reads the batch
 * size and maximum wait. start caps the stream count at the partition count, submits the streams
 * and checks for a pending switch. killStreams flags and shuts down every stream, waits out one
 * batch window and forgets them, which lets the base switch and restart paths call start again on
 * the same executor.
 */
package com.zoho.mqueue.consumer;

import com.zoho.mqueue.MQueueUtil;
import com.zoho.mqueue.exception.ConsumerNotReadyException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Batch consumer implementation
 *
 * @param <K> Key
 * @param <V> Value
 */
public class BatchMessageConsumer<K, V> extends AbstractConsumer {

    private BatchMessageListener<K, V> listener;
    /**
     * Created on the first start with that call's thread count and reused by every later start.
     */
    private ExecutorService executor = null;
    /**
     * Streams submitted since the last killStreams.
     */
    private List<ConsumerStream> processors = new ArrayList<>(5);
    private int batchSize;
    private long batchWaitMaxMs;

    private static final Logger LOGGER = Logger.getLogger(BatchMessageConsumer.class.getName());

    private static final int BATCH_MAX_WAIT_MS = 30000;

    /**
     * @param topic         Topic name
     * @param consumerGroup Name for this consumer group
     * @param listener      Implementation of BatchMessageListener
     * @throws Exception
     */
    public BatchMessageConsumer(String topic, String consumerGroup, BatchMessageListener<K, V> listener) throws Exception {
        // Checked before config, so a consumer without a listener never registers for
        // configuration changes.
        if (listener == null) {
            throw new Exception("Listener class is not configured!! Please set listener class");
        }

        this.listener = listener;
        // Must precede config; see the base field.
        isBatchConsumer = true;
        super.config(topic, consumerGroup);

        //initialize batch properties
        this.batchSize = Integer.valueOf(consumerProp.getProperty(ConsumerKey.BATCH_SIZE_CFG));
        this.batchWaitMaxMs = Long.valueOf(consumerProp.getProperty(ConsumerKey.BATCH_MAX_WAIT_MS_CFG, String.valueOf(BATCH_MAX_WAIT_MS)));
    }

    /**
     * No-op for the batch consumer.
     */
    @Override
    public void commitOffset() {

    }

    /**
     * Shuts down the consumer streams
     *
     */
    @Override
    public void shutdown() throws Exception {
        LOGGER.info("Calling shutdown for Consumer group " + consumerGroup);
        // Streams are stopped and the batch window waited out before the pool is interrupted.
        // Termination is then awaited for at most 10 s.
        this.killStreams();
        this.executor.shutdownNow();
        boolean shutDownStatus = executor.awaitTermination(10, TimeUnit.SECONDS);
        LOGGER.log(Level.INFO, shutDownStatus ? "Executor shutdown successfully" : "Executor shutdown failed.");
        LOGGER.info("Shutdown completed for Consumer group " + consumerGroup);
    }

    @Override
    void checkAndBlockConsumer() throws InterruptedException, ConsumerNotReadyException {
        if (!getStatus()) {
            MQueueUtil.sleep(3000L);
            throw new ConsumerNotReadyException("Consumer is not ready in 3 sec, because status of isReady=" + getStatus());
        }

        if (killStreamStatus.get()) {
            throw new InterruptedException("Kill stream has been triggered so exiting!!");
        }
    }

    /**
     * @param numThreads No of consumer thread streams
     * @throws Exception
     */
    @Override
    public void start(int numThreads) throws Exception {
        // With 3 partitions, a request for 8 gives 3 streams and a request for 0 gives 1.
        if (numThreads > partitions) {
            numThreads = partitions;
        } else if (numThreads <= 0) {
            numThreads = 1;
        }
        this.numThread = numThreads;

        if (executor == null) {
            executor = Executors.newFixedThreadPool(numThread);
        }

        LOGGER.log(Level.INFO, "Group: " + this.consumerGroup + ", ConsumerStream size: " + this.numThread);

        // Stream ids start at 1.
        int streamId = 1;
        while (streamId <= numThread) {
            ConsumerStream stream = new ConsumerStream(this, streamId++);
            this.executor.submit(stream);
            this.processors.add(stream);
        }

        // Runs after the streams are submitted, since a switch kills and restarts them.
        checkForPendingSwitch();

        LOGGER.log(Level.INFO, "Total tasks: " + this.processors.size());
    }

    /**
     * Starts the consumer with default 1 thread
     *
     * @throws Exception
     */
    @Override
    public void start() throws Exception {
        start(1);
    }

    /**
     * Stops consumption of fetched messages from consumer streams
     */
    @Override
    void killStreams() {
        try {
            LOGGER.log(Level.INFO, "Killing streams..");

            // The kill flag is set before each stream is shut down. A full batchWaitMaxMs is
            // always slept, even with no streams.
            this.killStreamStatus.set(true);
            for (ConsumerStream stream : processors) {
                stream.shutdown();
            }

            //Wait batchWaitMaxMs for messages currently being processed to be completed
            MQueueUtil.sleep(this.batchWaitMaxMs);

            // Cleared so the next start tracks only the streams it creates.
            this.processors.clear();

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception during killing streams", e);
        }
    }

    BatchMessageListener<K, V> getListener() {
        return listener;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public long getBatchWaitMaxMs() {
        return batchWaitMaxMs;
    }

}
