package com.zoho.mqueue;

import com.zoho.conf.Configuration;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Settings helpers over the configuration library. A url is hosts, comma separated, each with or
 * without ":port".
 */
public final class Configurator {

    public static final int KAFKA_PORT = 9092;

    public static final int ZK_PORT = 2181;

    private static final String METADATA_RETRIES = "mqueue.metadata.retries";

    private static final String REFLOW_ENABLED = "mqueue.consumer.reflow.enabled";

    private static final String INSTRUMENTATION_DOMAIN = "mqueue.consumer.instrumentation.domain";

    // Loaded by every consumer, so diagnostics, and monitoring where it is enabled, start once with
    // the first one.
    static {
        Diagnostics.initialize();
        if (Configuration.getBoolean(MQueueUtil.MQCLIENT_CONSUMER_INSTRUMENTATION_ENABLED_KEY, "false")) {
            MIInitializer.initialize(Configuration.getString(INSTRUMENTATION_DOMAIN));
        }
    }

    private Configurator() {
    }

    /**
     * Example: "a,b:2181" with 9092 gives "a:9092,b:9092".
     */
    public static String getURLWithPort(String url, int port) {
        return Arrays.stream(getHosts(url).split(",")).map(host -> host + ":" + port).collect(Collectors.joining(","));
    }

    /**
     * Example: " a:9092, b" gives "a,b".
     */
    public static String getHosts(String url) {
        return Arrays.stream(url.trim().split("\\s*,\\s*")).map(host -> host.split(":")[0]).collect(Collectors.joining(","));
    }

    public static int getMetadataRetries() {
        return Configuration.getInteger(METADATA_RETRIES, 3);
    }

    /**
     * The per-topic key (key + "." + topic) wins over the common key.
     */
    public static String getProperty(String key, String topic) {
        String value = Configuration.getString(key + "." + topic);
        return value != null ? value : Configuration.getString(key);
    }

    public static String getProperty(String key, String topic, String defaultValue) {
        String value = getProperty(key, topic);
        return value != null ? value : defaultValue;
    }

    public static String getString(String key) {
        return Configuration.getString(key);
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, "false");
    }

    public static boolean getBoolean(String key, String defaultValue) {
        return Configuration.getBoolean(key, defaultValue);
    }

    public static boolean reflowEnabled(String topic) {
        return Boolean.parseBoolean(getProperty(REFLOW_ENABLED, topic, "false"));
    }
}
