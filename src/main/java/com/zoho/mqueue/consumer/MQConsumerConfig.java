package com.zoho.mqueue.consumer;

import com.zoho.mqueue.Configurator;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.common.serialization.ByteArrayDeserializer;

/**
 * Builds the consumer client's properties from the "mqueue.consumer." settings, and keeps each
 * topic's url until a switch changes it.
 */
final class MQConsumerConfig {

    private static final MQConsumerConfig INSTANCE = new MQConsumerConfig();

    private static final String CONSUMER_URL_PROPERTY = "mqueue.consumer.url";

    private final Map<String, String> clientUrls = new ConcurrentHashMap<>();

    static MQConsumerConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Each setting of ConsumerKey.PROPERTIES, per topic first, under its client name, then the
     * connect address: bootstrap servers for the batch consumer, ZooKeeper for the stream consumer.
     */
    Properties getProperties(String topic, boolean isBatch) {
        Properties props = new Properties();
        for (Map.Entry<String, String> key : ConsumerKey.PROPERTIES.entrySet()) {
            String value = Configurator.getProperty(key.getKey(), topic);
            if (value != null) {
                props.setProperty(key.getValue(), value);
            }
        }
        if (isBatch) {
            props.setProperty("bootstrap.servers", getKafkaURL(topic));
            props.setProperty("key.deserializer", ByteArrayDeserializer.class.getName());
            props.setProperty("value.deserializer", ByteArrayDeserializer.class.getName());
        } else {
            props.setProperty("zookeeper.connect", getZkURLForHost(getHosts(topic)));
        }
        return props;
    }

    /**
     * The url set by a switch, else the url setting (per topic first) as first read: a reloaded
     * url setting takes effect through the switch, so that the lag is measured on the cluster the
     * consumer is leaving.
     */
    String getHosts(String topic) {
        return clientUrls.computeIfAbsent(topic, key -> Configurator.getProperty(CONSUMER_URL_PROPERTY, key));
    }

    String getKafkaURL(String topic) {
        return getKafkaURLForHost(getHosts(topic));
    }

    String getKafkaURLForHost(String hosts) {
        return Configurator.getURLWithPort(hosts, Configurator.KAFKA_PORT);
    }

    String getZkURLForHost(String hosts) {
        return Configurator.getURLWithPort(hosts, Configurator.ZK_PORT);
    }

    void setClientUrl(String topic, String url) {
        clientUrls.put(topic, url);
    }
}
