/*
 * Tests the client tools against the local cluster from LocalKafka, started once for the class.
 * The tools covered are the diagnostics report written to a watched file, WatchFile's create and
 * delete events for a single file, including after the watch service overflows, and monitoring
 * registration with per-record instrumentation for MessageConsumer. The tests share JVM system
 * properties and the static collections of the instrumentation classes. The monitoring test
 * restores user.home and clears the instrumentation flag after use.
 */
package com.zoho.mqueue;

import static com.zoho.mqueue.LocalKafka.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.instrument.MetricHolder.MetricHolderType;
import com.zoho.instrument.MonitoringClient;
import com.zoho.instrument.Request;
import com.zoho.instrument.TimeSeries;
import com.zoho.instrument.common.CommonCall;
import com.zoho.instrument.common.KafkaCall;
import com.zoho.mqueue.consumer.MessageConsumer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.apache.kafka.common.record.Record;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClientToolsTest {

    static final String HOST = LocalKafka.HOST;

    @BeforeAll
    static void startKafka() throws Exception {
        LocalKafka.startDefault();
    }

    /**
     * Returns an empty string when the file cannot be read, so a polling check can run while the
     * file is missing or being replaced.
     */
    static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    void diagnosticsAppendsAReportEachTimeTheFileAppears() throws Exception {
        // Deleted first so that a report left by an earlier run cannot satisfy the wait below.
        File file = new File("/tmp/mqclient.diagnostics");
        Files.deleteIfExists(file.toPath());
        LocalKafka.createTopic(HOST, "SasMQ", 1);
        // The first consumer starts the diagnostics.
        new MessageConsumer<String, String>("SasMQ", "diagnosed", r -> { });
        // Gives the diagnostics watcher time to start before the file appears.
        Thread.sleep(1000);

        for (int report = 1; report <= 2; report++) {
            // Written to a temporary file in the same directory and moved into place atomically,
            // so the watcher sees the file appear with its full content; an atomic move needs both
            // paths on one file system.
            Path written = Files.write(File.createTempFile("diagnostics", null, new File("/tmp")).toPath(), "127.0.0.1##127.0.0.3".getBytes("UTF-8"));
            Files.move(written, file.toPath(), StandardCopyOption.ATOMIC_MOVE);
            // The written request ends with a host, not "##", so the wait lasts until a report has
            // been appended.
            await(() -> read(file).endsWith("##"));
            // split drops trailing empty strings, so "req##r1##".split("##") gives ["req", "r1"],
            // and the last part is the newest report.
            String[] parts = read(file).split("##");
            JSONObject json = new JSONObject(parts[parts.length - 1]);
            JSONObject up = json.getJSONObject("127.0.0.1");
            JSONObject down = json.getJSONObject("127.0.0.3");
            assertTrue(up.getBoolean("status"));
            assertTrue(up.getString("message").contains("Message produced successfully to broker 127.0.0.1"));
            assertTrue(up.getString("message").contains("' consumed successfully from broker 127.0.0.1"));
            assertFalse(down.getBoolean("status"));
            assertTrue(down.getString("message").contains("127.0.0.3 is not reachable in port 9092"));
            assertTrue(json.getJSONObject("ZooKeeper Connections").getBoolean("status"));
            // Deleting the file re-arms the diagnostics.
            Files.delete(file.toPath());
            // Lets the watcher handle the delete before the next round creates the file again.
            Thread.sleep(500);
        }
    }

    @Test
    void watchFileTellsOfCreateAndDeleteOfItsFileOnly() throws Exception {
        Path dir = Files.createTempDirectory("watched");
        List<String> events = new CopyOnWriteArrayList<>();
        WatchFileListener listener = new WatchFileListener() {
            public void onCreate() {
                events.add("create");
            }

            public void onDelete() {
                events.add("delete");
            }
        };
        // Watches only "file", so creating "other" in the same directory must add no event.
        WatchFile watchFile = new WatchFile(dir.resolve("file").toFile(), listener);
        watchFile.setDaemon(true);
        watchFile.start();
        // Lets the watcher register before any change is made.
        Thread.sleep(1000);
        Files.createFile(dir.resolve("other"));
        Files.createFile(dir.resolve("file"));
        Files.delete(dir.resolve("file"));
        await(() -> events.size() >= 2);
        // Exact equality means an event for "other", or a repeated event, fails the test.
        assertEquals(Arrays.asList("create", "delete"), events);

        // Given a directory instead of a file, the watcher is expected to end on its own within
        // five seconds.
        WatchFile folder = new WatchFile(dir.toFile(), listener);
        folder.start();
        folder.join(5000);
        assertFalse(folder.isAlive());

        // While the listener holds the watcher, more changes come than the watch service keeps: they
        // arrive as one overflow event, and the watcher goes on.
        Path busy = Files.createTempDirectory("busy");
        // Keeps onCreate blocked so that later changes pile up in the watch service.
        CountDownLatch gate = new CountDownLatch(1);
        WatchFile held = new WatchFile(busy.resolve("file").toFile(), new WatchFileListener() {
            public void onCreate() {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                }
            }

            public void onDelete() {
                events.add("deleted after overflow");
            }
        });
        held.setDaemon(true);
        held.start();
        Thread.sleep(1000);
        Files.createFile(busy.resolve("file"));
        for (int i = 0; i < 1000; i++) {
            Files.createFile(busy.resolve("other" + i));
        }
        // Releases the listener, then waits so the watcher works through the overflow before the
        // delete.
        gate.countDown();
        Thread.sleep(1000);
        Files.delete(busy.resolve("file"));
        // Passes only if the watcher is still running after the overflow.
        await(() -> events.contains("deleted after overflow"));
    }

    @Test
    void monitoringRegistersItsClientsAndInstrumentsEachRecord() throws Exception {
        // MIInitializer looks for instrument-configuration.xml under user.home, so the test points
        // user.home at an empty directory and restores it afterwards.
        String home = System.getProperty("user.home");
        Path dir = Files.createTempDirectory("home");
        // Cleared so that only the registrations made here are counted.
        MonitoringClient.TCP_CLIENTS.clear();
        System.setProperty("user.home", dir.toString());
        try {
            MIInitializer.initialize("domain");
            // With no configuration file, nothing is registered.
            assertTrue(MonitoringClient.TCP_CLIENTS.isEmpty());
            Files.write(dir.resolve("instrument-configuration.xml"), "<configuration/>".getBytes("UTF-8"));
            MIInitializer.initialize("domain");
        } finally {
            System.setProperty("user.home", home);
        }
        // With the file present, three clients are registered, in this order.
        assertEquals(Arrays.asList(MetricHolderType.REQUEST, MetricHolderType.LINE, MetricHolderType.HISTOGRAM),
                new ArrayList<>(MonitoringClient.TCP_CLIENTS));

        String topic = "instrumented";
        LocalKafka.createTopic(HOST, topic, 1);
        LocalKafka.send(HOST, topic, 0, "key", "value");
        // The per-topic form of the reset setting (key + "." + topic) lets the new group "mi" read
        // the record sent before it started.
        System.setProperty("mqueue.consumer.auto.offset.reset." + topic, "smallest");
        System.setProperty(MQueueUtil.MQCLIENT_CONSUMER_INSTRUMENTATION_ENABLED_KEY, "true");
        try {
            MessageConsumer<String, String> consumer = new MessageConsumer<>(topic, "mi", r -> { });
            consumer.start();
            // The request's url is built from group, topic and partition: "mi", "instrumented" and
            // 0 give "mi-instrumented-0".
            await(() -> Request.COMPLETED.stream().anyMatch(r -> "mi-instrumented-0".equals(r.url)));
            consumer.shutdown();
        } finally {
            System.clearProperty(MQueueUtil.MQCLIENT_CONSUMER_INSTRUMENTATION_ENABLED_KEY);
        }
        Request request = Request.COMPLETED.stream().filter(r -> "mi-instrumented-0".equals(r.url)).findFirst().get();
        assertEquals(Request.requestType.MQCONSUMER_REQUEST.ordinal(), request.type);
        assertNull(request.exception);
        KafkaCall read = (KafkaCall) CommonCall.COMPLETED.stream().filter(c -> c instanceof KafkaCall
                && topic.equals(((KafkaCall) c).topic) && ((KafkaCall) c).operation == CommonCall.OperationType.READ.ordinal())
                .findFirst().get();
        // Expected values: partition 0, offset 0 for the first record, key size 3 for "key", value
        // size 5 for "value", the record size as computed by Record.recordSize, and the group
        // name.
        assertEquals(Arrays.asList(0, 0L, 3L, 5L, (long) Record.recordSize("key".getBytes(), "value".getBytes()), "mi"),
                Arrays.asList(read.partition, read.offset, read.keySize, read.valueSize, read.messageSize, read.consumerGroupName));
        // The series key joins topic, partition, role and group as
        // "MQueue/instrumented$#0/Consumer/mi".
        assertEquals(Long.valueOf(0), TimeSeries.MAX.get("MQueue/instrumented$#0/Consumer/mi"));
    }
}
