package com.zoho.mqueue.consumer;

import java.nio.charset.StandardCharsets;

import kafka.consumer.ConsumerIterator;
import kafka.message.MessageAndMetadata;

/**
 * A record handed to a listener. Key and value are byte[] when the consumer's isAsByteArray() is
 * true, else UTF-8 Strings.
 *
 * @param <K> Key
 * @param <V> Value
 */
public class ConsumerRecord<K, V> {

    private final String topic;
    private final int partition;
    private final long offset;
    private final K key;
    private final V value;
    private MessageConsumer<K, V> consumer;

    ConsumerRecord(MessageAndMetadata<byte[], byte[]> message, MessageConsumer<K, V> consumer, ConsumerIterator<byte[], byte[]> it) {
        this(message.topic(), message.partition(), message.offset(), message.key(), message.message(), consumer);
        this.consumer = consumer;
    }

    ConsumerRecord(org.apache.kafka.clients.consumer.ConsumerRecord<byte[], byte[]> record, AbstractConsumer consumer) {
        this(record.topic(), record.partition(), record.offset(), record.key(), record.value(), consumer);
    }

    @SuppressWarnings("unchecked")
    private ConsumerRecord(String topic, int partition, long offset, byte[] key, byte[] value, AbstractConsumer consumer) {
        this.topic = topic;
        this.partition = partition;
        this.offset = offset;
        this.key = (K) decode(key, consumer.isAsByteArray());
        this.value = (V) decode(value, consumer.isAsByteArray());
    }

    private static Object decode(byte[] bytes, boolean asByteArray) {
        return bytes == null || asByteArray ? bytes : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * With auto commit on, the stream moves past this record after the listener. With it off, only
     * once the listener has committed this record through OffsetHandler.commitOffset; otherwise
     * the record is delivered again.
     */
    boolean isMoveNext() throws Exception {
        return consumer.getAutoCommitConf()
                || OffsetHandler.getConsumedOffset(topic, consumer.getConsumerGroup(), partition) > offset;
    }

    public String getTopic() {
        return topic;
    }

    public int getPartition() {
        return partition;
    }

    public long getOffset() {
        return offset;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
