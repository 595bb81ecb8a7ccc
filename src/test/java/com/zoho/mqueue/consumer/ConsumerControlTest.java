/*
 * Checks how consumers of two local Kafka clusters react to settings changed at run time: pausing
 * through the enabled keys, moving to another cluster through the url and switch-url keys, and
 * stopping and restarting. It also checks lag and offset reads and commits made through
 * OffsetHandler. Each test makes its own topic, and that topic name is also used in the setting
 * keys, so tests sharing the clusters and JVM-wide system properties do not disturb each other.
 * Configuration.reload sets the property first and then calls the matching listeners, so a
 * consumer's listener already sees the new value.
 */
package com.zoho.mqueue.consumer;

import static com.zoho.mqueue.LocalKafka.await;
import static com.zoho.mqueue.LocalKafka.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.conf.Configuration;
import com.zoho.instrument.common.CommonCall;
import com.zoho.instrument.common.KafkaConnectionCall;
import com.zoho.mqueue.LocalKafka;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import kafka.cluster.Broker;

import org.apache.kafka.common.protocol.SecurityProtocol;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConsumerControlTest {

    /**
     * Cluster A is the default one from ConsumerTest; B listens on a second loopback address so
     * the switch tests have a real second cluster.
     */
    static final String A = ConsumerTest.HOST;
    static final String B = "127.0.0.2";

    @BeforeAll
    static void startClusters() throws Exception {
        // Both clusters are started once for the whole class, so every test reuses them and must
        // pick topic names that no other test uses.
        LocalKafka.startDefault();
        LocalKafka.start(B);
    }

    /**
     * A started consumer of a new topic on cluster A, reading from the earliest record, in the
     * group named as the topic.
     */
    static AbstractConsumer consumer(boolean batch, String topic, MessageListener<String, String> listener) throws Exception {
        LocalKafka.createTopic(A, topic, 1);
        // Each consumer kind gets its own spelling of the reset value. Both mean the start of the
        // log, so records sent before the group joins are still read.
        System.setProperty("mqueue.consumer.auto.offset.reset." + topic, batch ? "earliest" : "smallest");
        System.setProperty("mqueue.consumer.batch.size." + topic, "10");
        System.setProperty("mqueue.consumer.batch.max.wait.ms." + topic, "500");
        // The batch callback passes each record on to the single-record listener, so one listener
        // can drive both kinds of consumer.
        AbstractConsumer consumer = batch ? new BatchMessageConsumer<String, String>(topic, topic, records -> {
            for (ConsumerRecord<String, String> record : records) {
                listener.processMessage(record);
            }
        }) : new MessageConsumer<>(topic, topic, listener);
        consumer.start(1);
        return consumer;
    }

    @Test
    void pausesAndResumesWhenEnabledIsReloaded() throws Exception {
        // Both kinds go through the same steps, each on its own topic and group, so offsets from
        // the first pass cannot affect the second.
        for (boolean batch : new boolean[]{true, false}) {
            String topic = batch ? "pause-batch" : "pause-stream";
            List<String> values = new CopyOnWriteArrayList<>();
            AbstractConsumer consumer = consumer(batch, topic, r -> values.add(r.getValue()));
            send(A, topic, 0, "k", "before");
            await(() -> values.contains("before"));

            Configuration.reload("mqueue.consumer.enabled." + topic, "false");
            // Waiting lets the pause take hold before "paused" is sent; otherwise the record could
            // arrive before the consumer stops.
            Thread.sleep(1000);
            send(A, topic, 0, "k", "paused");
            // Ignored while the per-topic key is set.
            Configuration.reload("mqueue.consumer.enabled", "true");
            // The pause is given four seconds in which it must hold against the global key before
            // the check.
            Thread.sleep(4000);
            assertFalse(values.contains("paused"));

            Configuration.reload("mqueue.consumer.enabled." + topic, "true");
            // Only setting the per-topic key back to true is expected to deliver the record held
            // during the pause.
            await(() -> values.contains("paused"));
            consumer.shutdown();
        }
    }

    @Test
    void batchConsumerSwitchesClusterOnceLagIsZero() throws Exception {
        String topic = "switch";
        LocalKafka.createTopic(B, topic, 1);
        System.setProperty("mqueue.consumer.url." + topic, A);
        List<String> values = new CopyOnWriteArrayList<>();
        CountDownLatch gate = new CountDownLatch(1);
        // The listener blocks on the gate for "held", so that record cannot be committed yet and
        // cluster A's lag stays above zero.
        AbstractConsumer consumer = consumer(true, topic, r -> {
            values.add(r.getValue());
            if (r.getValue().equals("held")) {
                gate.await();
            }
        });
        send(A, topic, 0, "k", "a");
        await(() -> values.contains("a"));
        send(A, topic, 0, "k", "held");
        await(() -> values.contains("held"));

        // "held" is not committed yet: a lag of 1 on cluster A.
        Configuration.reload("mqueue.consumer.url." + topic, B);
        // Three seconds should be enough for a switch to happen; hosts still being A shows the
        // switch waits while there is lag.
        Thread.sleep(3000);
        assertEquals(A, MQConsumerConfig.getInstance().getHosts(topic));
        // Opening the gate lets "held" finish and be committed, so the lag falls to 0 and the
        // deferred switch to B is expected to go ahead.
        gate.countDown();
        await(() -> B.equals(MQConsumerConfig.getInstance().getHosts(topic)));
        send(B, topic, 0, "k", "b");
        await(() -> values.contains("b"));

        // Padded and repeated, the value still names only B, so the hosts are expected to stay
        // exactly B with no switch.
        Configuration.reload("mqueue.consumer.url." + topic, " " + B + " , " + B);
        Thread.sleep(3000);
        assertEquals(B, MQConsumerConfig.getInstance().getHosts(topic));

        // Disabled through the per-topic key, it stays paused after a switch.
        Configuration.reload("mqueue.consumer.enabled." + topic, "false");
        // The switch back to A happens while the per-topic key still disables the consumer.
        Configuration.reload("mqueue.consumer.url." + topic, A);
        await(() -> A.equals(MQConsumerConfig.getInstance().getHosts(topic)));
        send(A, topic, 0, "k", "disabled");
        // After eight seconds the consumer must report itself stopped and must not have read
        // "disabled" from A.
        Thread.sleep(8000);
        assertFalse(consumer.getStatus());
        assertFalse(values.contains("disabled"));
        consumer.shutdown();
    }

    @Test
    void streamConsumerSwitchesThroughTheSwitchUrlWithReflow() throws Exception {
        String topic = "reflow";
        LocalKafka.createTopic(B, topic, 1);
        LocalKafka.createTopic(B, topic + "_mirror", 1);
        System.setProperty("mqueue.consumer.reflow.enabled." + topic, "true");
        // Set before the start: a pending switch.
        System.setProperty("mqueue.consumer.switch.url." + topic, B);
        List<String> values = new CopyOnWriteArrayList<>();
        AbstractConsumer consumer = consumer(false, topic, r -> values.add(r.getTopic() + ":" + r.getValue()));
        send(B, topic, 0, "k", "pending");
        // "pending" is sent to B, so reading it shows the switch url set before the start was
        // applied.
        await(() -> values.contains(topic + ":pending"));

        Configuration.reload("mqueue.consumer.switch.url." + topic, A);
        send(A, topic, 0, "k", "switched");
        await(() -> values.contains(topic + ":switched"));

        // One change of both keys, where the mirror flag is told first.
        System.setProperty("mqueue.consumer.switch.url." + topic, B);
        Configuration.reload("mqueue.consumer.usemirrortopic", "true");
        send(B, topic + "_mirror", 0, "k", "mirrored");
        await(() -> values.contains(topic + "_mirror:mirrored"));
        // System properties are shared by the whole JVM, so the mirror flag is removed before
        // other tests run.
        System.clearProperty("mqueue.consumer.usemirrortopic");
        consumer.shutdown();
    }

    @Test
    void partitionLagIsLogEndLessCommittedOffset() throws Exception {
        String topic = "lag";
        LocalKafka.createTopic(A, topic, 2);
        for (int i = 0; i < 3; i++) {
            send(A, topic, 0, "k", "v");
        }
        send(A, topic, 1, "k", "v");
        send(A, topic, 1, "k", "v");
        // Committing offset 0 makes the next position 1, as the 41-to-42 check below shows. The
        // lag is then 3 − 1 = 2 on partition 0 and 2 − 1 = 1 on partition 1.
        OffsetHandler.commitOffset(topic, topic, 0, 0);
        OffsetHandler.commitOffset(topic, topic, 1, 0);
        Map<Integer, Long> lag = new HashMap<>();
        lag.put(0, 2L);
        lag.put(1, 1L);
        // The consumer is never started; the test expects the lag to come from committed offsets
        // and log ends alone.
        assertEquals(lag, new MessageConsumer<String, String>(topic, topic, r -> { }).getPartitionLag());
    }

    @Test
    void consumptionGoesOnAfterStopAndRestart() throws Exception {
        for (boolean batch : new boolean[]{true, false}) {
            String topic = batch ? "restart-batch" : "restart-stream";
            List<String> values = new CopyOnWriteArrayList<>();
            AbstractConsumer consumer = consumer(batch, topic, r -> values.add(r.getValue()));
            send(A, topic, 0, "k", "first");
            await(() -> values.contains("first"));

            // After stop, "second" must not arrive within two seconds; only restart is expected to
            // resume from the committed position and read it.
            consumer.stop();
            send(A, topic, 0, "k", "second");
            Thread.sleep(2000);
            assertFalse(values.contains("second"));
            consumer.restart();
            await(() -> values.contains("second"));
            consumer.shutdown();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void offsetsAreCommittedAndFetchedThroughTheGroupCoordinator() throws Exception {
        String topic = "offsets";
        LocalKafka.createTopic(A, topic, 1);
        // A commit returns 0 on success. Committing 41 reads back as 42, the next offset to
        // consume, and a group that never committed reads -1.
        assertEquals(0, OffsetHandler.commitOffset(topic, "committer", 0, 41));
        assertEquals(42, OffsetHandler.getConsumedOffset(topic, "committer", 0));
        assertEquals(-1, OffsetHandler.getConsumedOffset(topic, "idle", 0));

        // The cached coordinator moved to another port of the same host: the next attempt finds it.
        Field cache = OffsetHandler.class.getDeclaredField("consumerGroupCoordinator");
        cache.setAccessible(true);
        ((Map<String, Broker>) cache.get(null)).put(topic + "-committer", new Broker(0, A, 9093, SecurityProtocol.PLAINTEXT));
        assertEquals(0, OffsetHandler.commitOffset(topic, "committer", 0, 42));

        String unreachable = "offsets-unreachable";
        // The unreachable topic is sent to a loopback address where no cluster runs, and the
        // retries are capped at 2 to keep the count small.
        System.setProperty("mqueue.consumer.url." + unreachable, "127.0.0.3");
        System.setProperty("mqueue.metadata.retries", "2");

        try {
            Exception e = assertThrows(Exception.class, () -> OffsetHandler.getConsumedOffset(unreachable, "committer", 0));
            assertEquals("Exception while getting Coordinator channel", e.getMessage());
        } finally {
            // Clearing the retry cap in finally keeps it from reaching later tests even when the
            // assertion fails.
            System.clearProperty("mqueue.metadata.retries");
        }
        // Two attempts, each looking the coordinator up, and one more look-up after the first.
        assertEquals(3, CommonCall.COMPLETED.stream().filter(c -> c instanceof KafkaConnectionCall
                && "127.0.0.3".equals(((KafkaConnectionCall) c).destination)).count());
    }
}
