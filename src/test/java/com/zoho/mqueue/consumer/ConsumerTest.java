/*
 * Starts plain and batch consumers against the local Kafka and checks what their listeners
 * receive. Records are compared as sets of partition/offset/key=value strings, so the order across
 * partitions does not matter. It also checks that a null listener is refused and that a record not
 * committed with auto commit off is delivered again. Per-topic settings are system properties set
 * before each consumer is built.
 */
package com.zoho.mqueue.consumer;

import static com.zoho.mqueue.LocalKafka.await;
import static com.zoho.mqueue.LocalKafka.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.mqueue.LocalKafka;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConsumerTest {

    /**
     * Shared with ConsumerControlTest as its cluster A.
     */
    static final String HOST = LocalKafka.HOST;

    @BeforeAll
    static void startKafka() throws Exception {
        LocalKafka.startDefault();
    }

    /**
     * A new topic with two partitions and records a0, a1 on partition 0 and b0 on partition 1.
     */
    static Set<String> sendRecords(String topic) throws Exception {
        // Offsets count separately per partition: a0 and a1 take offsets 0 and 1 on partition 0,
        // and b0 takes offset 0 on partition 1, as the expected strings show.
        LocalKafka.createTopic(HOST, topic, 2);
        send(HOST, topic, 0, "ka0", "a0");
        send(HOST, topic, 0, "ka1", "a1");
        send(HOST, topic, 1, "kb0", "b0");
        return new HashSet<>(Arrays.asList("0/0/ka0=a0", "0/1/ka1=a1", "1/0/kb0=b0"));
    }

    /**
     * Collecting into a set ignores both delivery order and batch boundaries.
     */
    static Set<String> describe(List<ConsumerRecord<String, String>> records) {
        return records.stream().map(r -> r.getPartition() + "/" + r.getOffset() + "/" + r.getKey() + "=" + r.getValue())
                .collect(Collectors.toSet());
    }

    @Test
    void batchConsumerHandsOnBatchesOfAtMostTheBatchSize() throws Exception {
        String topic = "batch";
        // With a batch size of 2 and three records, at least two batches are needed, which the
        // size check below relies on.
        System.setProperty("mqueue.consumer.batch.size." + topic, "2");
        System.setProperty("mqueue.consumer.batch.max.wait.ms." + topic, "500");
        System.setProperty("mqueue.consumer.auto.offset.reset." + topic, "earliest");
        Set<String> sent = sendRecords(topic);
        List<List<ConsumerRecord<String, String>>> batches = new CopyOnWriteArrayList<>();
        BatchMessageConsumer<String, String> consumer = new BatchMessageConsumer<>(topic, "batch-group", batches::add);
        consumer.start(5);

        // The sum of the batch sizes counts records, so the wait ends once all three have arrived,
        // however they were split.
        await(() -> batches.stream().mapToInt(List::size).sum() >= 3);
        consumer.shutdown();
        assertTrue(batches.stream().allMatch(batch -> batch.size() <= 2));
        assertEquals(sent, describe(batches.stream().flatMap(List::stream).collect(Collectors.toList())));
    }

    @Test
    void messageConsumerHandsOnEachRecord() throws Exception {
        String topic = "stream";
        System.setProperty("mqueue.consumer.auto.offset.reset." + topic, "smallest");
        Set<String> sent = sendRecords(topic);
        List<ConsumerRecord<String, String>> records = new CopyOnWriteArrayList<>();
        MessageConsumer<String, String> consumer = new MessageConsumer<>(topic, "stream-group", records::add);
        consumer.start(2);

        await(() -> records.size() >= 3);
        consumer.shutdown();
        assertEquals(sent, describe(records));
    }

    @Test
    void nullListenerIsRefused() {
        // Each constructor is expected to throw on a null listener, before anything is started.
        assertThrows(Exception.class, () -> new BatchMessageConsumer<String, String>("batch", "g", null));
        assertThrows(Exception.class, () -> new MessageConsumer<String, String>("stream", "g", null));
    }

    @Test
    void recordNotCommittedComesAgainWithoutAutoCommit() throws Exception {
        String topic = "manual";
        System.setProperty("mqueue.consumer.auto.offset.reset." + topic, "smallest");
        // With auto commit off, an offset is recorded only when the listener commits it itself.
        System.setProperty("mqueue.consumer.auto.commit.enable." + topic, "false");
        LocalKafka.createTopic(HOST, topic, 1);
        send(HOST, topic, 0, "k0", "v0");
        send(HOST, topic, 0, "k1", "v1");
        List<Long> offsets = new CopyOnWriteArrayList<>();
        MessageConsumer<String, String> consumer = new MessageConsumer<>(topic, "manual-group", record -> {
            offsets.add(record.getOffset());
            // Committed on the second delivery only.
            if (offsets.stream().filter(o -> o == record.getOffset()).count() == 2) {
                OffsetHandler.commitOffset(topic, "manual-group", record.getPartition(), record.getOffset());
            }
        });
        consumer.start();

        // Four deliveries are two records each read twice; the exact list also rules out a third
        // delivery before the wait ended.
        await(() -> offsets.size() >= 4);
        consumer.shutdown();
        assertEquals(Arrays.asList(0L, 0L, 1L, 1L), offsets);
    }
}
