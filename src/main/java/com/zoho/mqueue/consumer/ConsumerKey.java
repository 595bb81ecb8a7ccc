package com.zoho.mqueue.consumer;

import java.util.HashMap;
import java.util.Map;

/**
 * Constants for Kafka Consumer configuration
 */
final class ConsumerKey {

    /**
     * Maps each configured "mqueue.consumer." name to the name the consumer client expects. It
     * covers both ZooKeeper-era keys and bootstrap-based client keys.
     */
    static final Map<String, String> PROPERTIES = new HashMap<>(32); // No I18N

    private static final String MQ_CONSUMER = "mqueue.consumer.";

    /**
     * MQ_CONSUMER is a compile-time constant, so getKey works here during class initialization.
     * The result is "mqueue.consumer.auto.offset.reset".
     */
    static final String OFFSET_RESET_CFG = getKey("auto.offset.reset"); // No I18N

    static final String AUTO_COMMIT_CFG = "mqueue.consumer.auto.commit.enable"; // No I18N

    static final String OFFSET_STORAGE_CFG = "mqueue.consumer.offsets.storage"; // No I18N

    static final String SESSION_TIMEOUT_CFG = "mqueue.consumer.session.timeout.ms"; // No I18N

    static final String BATCH_SIZE_CFG = "mqueue.consumer.batch.size"; // No I18N

    static final String BATCH_MAX_WAIT_MS_CFG = "mqueue.consumer.batch.max.wait.ms"; // No I18N


    static {

        //Consumer Properties
        PROPERTIES.put(OFFSET_STORAGE_CFG, "offsets.storage"); // No I18N

        PROPERTIES.put(AUTO_COMMIT_CFG, "auto.commit.enable"); // No I18N

        PROPERTIES.put(OFFSET_RESET_CFG, "auto.offset.reset"); // No I18N

        // The url key maps to zookeeper.connect. Bootstrap servers come from their own key.
        PROPERTIES.put("mqueue.consumer.url", "zookeeper.connect"); // No I18N

        PROPERTIES.put("mqueue.consumer.id", "consumer.id"); // No I18N

        PROPERTIES.put("mqueue.consumer.fetch.message.max.bytes", "fetch.message.max.bytes"); // No I18N

        PROPERTIES.put("mqueue.consumer.auto.commit.interval.ms", "auto.commit.interval.ms"); // No I18N

        PROPERTIES.put("mqueue.consumer.rebalance.max.retries", "rebalance.max.retries"); // No I18N

        PROPERTIES.put("mqueue.consumer.fetch.min.bytes", "fetch.min.bytes"); // No I18N

        PROPERTIES.put("mqueue.consumer.fetch.wait.max.ms", "fetch.wait.max.ms"); // No I18N

        PROPERTIES.put("mqueue.consumer.rebalance.backoff.ms", "rebalance.backoff.ms"); // No I18N

        PROPERTIES.put("mqueue.consumer.refresh.leader.backoff.ms", "refresh.leader.backoff.ms"); // No I18N

        PROPERTIES.put("mqueue.consumer.zookeeper.session.timeout.ms", "zookeeper.session.timeout.ms"); // No I18N

        PROPERTIES.put("mqueue.consumer.zookeeper.connection.timeout.ms", "zookeeper.connection.timeout.ms"); // No I18N

        PROPERTIES.put("mqueue.consumer.zookeeper.sync.time.ms", "zookeeper.sync.time.ms"); // No I18N

        PROPERTIES.put("mqueue.consumer.offsets.channel.backoff.ms", "offsets.channel.backoff.ms"); // No I18N

        PROPERTIES.put("mqueue.consumer.offsets.channel.socket.timeout.ms", "offsets.channel.socket.timeout.ms"); // No I18N

        PROPERTIES.put("mqueue.consumer.offsets.commit.max.retries", "offsets.commit.max.retries"); // No I18N

        PROPERTIES.put("mqueue.consumer.dual.commit.enabled", "dual.commit.enabled"); // No I18N

        PROPERTIES.put(getKey("group.id"), "group.id");

        PROPERTIES.put(getKey("request.timeout.ms"), "request.timeout.ms"); // No I18N

        PROPERTIES.put(getKey("client.id"), "client.id"); // No I18N

        PROPERTIES.put("mqueue.consumer.max.poll.interval.ms", "max.poll.interval.ms"); // No I18N

        PROPERTIES.put("mqueue.consumer.session.timeout.ms", "session.timeout.ms"); // No I18N

        PROPERTIES.put(getKey("max.partition.fetch.bytes"), "max.partition.fetch.bytes"); // No I18N

        PROPERTIES.put(getKey("connections.max.idle.ms"), "connections.max.idle.ms"); // No I18N

        PROPERTIES.put(getKey("max.poll.records"), "max.poll.records"); // No I18N

        PROPERTIES.put(getKey("bootstrap.servers"), "bootstrap.servers"); // No I18N

        PROPERTIES.put(getKey("enable.auto.commit"), "enable.auto.commit"); // No I18N

        PROPERTIES.put(getKey("heartbeat.interval.ms"), "heartbeat.interval.ms"); // No I18N

        // Batch keys map to themselves, keeping their prefixed names. BatchMessageConsumer reads
        // them from consumerProp under those names.
        PROPERTIES.put(ConsumerKey.BATCH_SIZE_CFG, ConsumerKey.BATCH_SIZE_CFG); // No I18N

        PROPERTIES.put(ConsumerKey.BATCH_MAX_WAIT_MS_CFG, ConsumerKey.BATCH_MAX_WAIT_MS_CFG); // No I18N


    }

    /**
     * Example: "group.id" becomes "mqueue.consumer.group.id".
     */
    private static String getKey(String kafkaKey) {
        return MQ_CONSUMER + kafkaKey;
    }
}
