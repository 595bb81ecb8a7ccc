/*
 * Runs ZooKeeper and a Kafka broker inside the test JVM for each loopback address asked for.
 * PRODUCERS holds one String producer per started host and also records which hosts have been
 * started. start must run for a host before createTopic or send is used on it, since both look up
 * that host's producer. start also creates a topic and commits one offset, so that group offset
 * commits work once it returns. await is the polling helper the tests use to wait for results that
 * arrive on other threads.
 */
package com.zoho.mqueue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import kafka.admin.AdminUtils;
import kafka.admin.RackAwareMode;
import kafka.server.KafkaServerStartable;
import kafka.utils.ZkUtils;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * A local cluster, the real ZooKeeper (port 2181) and Kafka 0.10.1.1 broker (port 9092) from the
 * Maven jars, run in this process on a loopback address, once per address per run. Data goes under
 * target/local-kafka/&lt;address&gt;. main starts the clusters for the addresses given (127.0.0.1 by
 * default) and waits.
 */
public final class LocalKafka {

    public static final String HOST = "127.0.0.1";

    /**
     * Keyed by host; its size at start gives the next broker id.
     */
    private static final Map<String, KafkaProducer<String, String>> PRODUCERS = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String host : args.length == 0 ? new String[]{HOST} : args) {
            start(host);
            System.out.println("Local Kafka running on " + host + ":" + Configurator.KAFKA_PORT + ", ZooKeeper on " + host + ":" + Configurator.ZK_PORT);
        }
        // Joining the current thread blocks forever, keeping the servers running until the process
        // is stopped.
        Thread.currentThread().join();
    }

    /**
     * Starts the cluster on 127.0.0.1 and makes it the consumers' url.
     */
    public static void startDefault() throws Exception {
        start(HOST);
        System.setProperty("mqueue.consumer.url", HOST);
    }

    public static synchronized void start(String host) throws Exception {
        // A second call for the same host returns at once, so each test class can call
        // startDefault while the cluster starts only once per run.
        if (PRODUCERS.containsKey(host)) {
            return;
        }
        File dir = new File("target/local-kafka/" + host).getAbsoluteFile();
        if (dir.exists()) {
            // Deepest paths come first in reverse order, so files are deleted before the
            // directories holding them, e.g. kafka/t-0/log, then kafka/t-0, then kafka.
            Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
        File zkDir = new File(dir, "zookeeper");
        // Tick time is 2000 ms; a connection limit of 0 means ZooKeeper puts no limit on
        // connections per client address. Snapshots and logs share one directory.
        ServerCnxnFactory.createFactory(new InetSocketAddress(host, Configurator.ZK_PORT), 0).startup(new ZooKeeperServer(zkDir, zkDir, 2000));

        Properties props = new Properties();
        // The first host started gets broker id 0, the second gets 1.
        props.setProperty("broker.id", String.valueOf(PRODUCERS.size()));
        props.setProperty("zookeeper.connect", host + ":" + Configurator.ZK_PORT);
        props.setProperty("listeners", "PLAINTEXT://" + host + ":" + Configurator.KAFKA_PORT);
        props.setProperty("log.dirs", new File(dir, "kafka").getPath());
        // With a single broker, the offsets topic can have only one replica.
        props.setProperty("offsets.topic.replication.factor", "1");
        props.setProperty("offsets.topic.num.partitions", "1");
        KafkaServerStartable.fromProps(props).startup();

        Properties producerProps = new Properties();
        producerProps.setProperty("bootstrap.servers", host + ":" + Configurator.KAFKA_PORT);
        producerProps.setProperty("key.serializer", StringSerializer.class.getName());
        producerProps.setProperty("value.serializer", StringSerializer.class.getName());
        // Stored before createTopic below, which looks up this producer.
        PRODUCERS.put(host, new KafkaProducer<String, String>(producerProps));

        // One commit, so that the offsets topic exists and its group coordinator answers.
        createTopic(host, "local-kafka", 1);
        Properties consumerProps = new Properties();
        consumerProps.setProperty("bootstrap.servers", host + ":" + Configurator.KAFKA_PORT);
        consumerProps.setProperty("group.id", "local-kafka");
        consumerProps.setProperty("key.deserializer", StringDeserializer.class.getName());
        consumerProps.setProperty("value.deserializer", StringDeserializer.class.getName());
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(consumerProps)) {
            // Committing offset 0 for partition 0 of "local-kafka" makes the broker create the
            // offsets topic.
            consumer.commitSync(Collections.singletonMap(new TopicPartition("local-kafka", 0), new OffsetAndMetadata(0)));
        }
    }

    /**
     * Creates the topic and waits until each of its partitions has a leader.
     */
    public static void createTopic(String host, String topic, int partitions) throws Exception {
        // Session and connection timeouts of 10000 ms, with ZooKeeper security off; closed in the
        // finally.
        ZkUtils zkUtils = ZkUtils.apply(host + ":" + Configurator.ZK_PORT, 10000, 10000, false);
        try {
            // One replica per partition, since each cluster has one broker.
            AdminUtils.createTopic(zkUtils, topic, partitions, 1, new Properties(), RackAwareMode.Disabled$.MODULE$);
        } finally {
            zkUtils.close();
        }
        // Metadata can lag behind topic creation, so the loop retries every 100 ms with no time
        // limit until the partition count matches and every partition has a leader.
        while (true) {
            List<PartitionInfo> infos = PRODUCERS.get(host).partitionsFor(topic);
            if (infos.size() == partitions && infos.stream().allMatch(info -> info.leader() != null)) {
                return;
            }
            Thread.sleep(100);
        }
    }

    /**
     * Sends one record and returns its offset.
     */
    public static long send(String host, String topic, int partition, String key, String value) throws Exception {
        // get blocks until the broker acknowledges the record and yields the offset it assigned.
        return PRODUCERS.get(host).send(new ProducerRecord<>(topic, partition, key, value)).get().offset();
    }

    /**
     * Waits up to a minute for the condition.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks first and sleeps 100 ms between checks; when the condition is still false after
        // 60 seconds, the AssertionError fails the calling test.
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
        }
    }
}
