/*
 * Tests MQueueUtil against the local cluster started once for the class. It checks log size,
 * partition count and topic health as reported by the broker, and the error for a host with no
 * broker. It checks the ZooKeeper connection count against its limit. It also checks the rules of
 * isSameCluster and getWaitingTimeMS on fixed inputs.
 */
package com.zoho.mqueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MQueueUtilTest {

    static final String HOST = LocalKafka.HOST;

    @BeforeAll
    static void startKafka() throws Exception {
        LocalKafka.startDefault();
    }

    @Test
    void topicQueriesAnswerFromTheBroker() throws Exception {
        // Two partitions, with three records sent to partition 1 only, so partition 1's log size
        // is 3.
        LocalKafka.createTopic(HOST, "queried", 2);
        for (int i = 0; i < 3; i++) {
            LocalKafka.send(HOST, "queried", 1, "k", "v");
        }
        assertEquals(3, MQueueUtil.fetchLogSize("queried", 1, HOST));
        assertEquals(2, MQueueUtil.getTopicPartitions("queried", HOST));
        assertTrue(MQueueUtil.checkTopicHealth("queried", HOST));
        Exception e = assertThrows(Exception.class, () -> MQueueUtil.fetchLogSize("queried", 1, "127.0.0.3"));
        assertTrue(e.getMessage().startsWith("No leader found for Topic - queried"));
    }

    @Test
    void zooKeeperConnectionsAreCheckedAgainstTheLimit() throws Exception {
        // As lsof names 127.0.0.1.
        System.setProperty("mqueue.consumer.url", "localhost");
        List<Socket> sockets = new ArrayList<>();
        try {
            assertTrue(MQueueUtil.checkZKConnectionThreshold().getBoolean("status"));
            // Sixty more open connections from this process push the count past the limit.
            for (int i = 0; i < 60; i++) {
                sockets.add(new Socket(HOST, Configurator.ZK_PORT));
            }
            JSONObject result = MQueueUtil.checkZKConnectionThreshold();
            assertFalse(result.getBoolean("status"));
            assertTrue(result.getString("message").endsWith("to ip: localhost"));
        } finally {
            for (Socket socket : sockets) {
                socket.close();
            }
            // Puts back the url that startDefault set, for the other tests.
            System.setProperty("mqueue.consumer.url", HOST);
        }
    }

    @Test
    void sameClusterAndWaitingTimeFollowTheirRules() {
        // Host order, repeats, spaces and empty entries do not matter; only the set of hosts is
        // compared.
        assertTrue(MQueueUtil.isSameCluster("a,b", "b, a, a"));
        assertTrue(MQueueUtil.isSameCluster("a,,b", " a,b "));
        assertFalse(MQueueUtil.isSameCluster("a,b", "a"));

        // Arguments are an earlier lag, a later lag and a third value of 5000; the expected
        // results are as asserted, and no lag at all gives 1000.
        assertEquals(20000, MQueueUtil.getWaitingTimeMS(1000, 800, 5000));
        // Integer division: 600 / 400 is 1.
        assertEquals(5000, MQueueUtil.getWaitingTimeMS(1000, 600, 5000));
        assertEquals(10000, MQueueUtil.getWaitingTimeMS(500, 500, 5000));
        assertEquals(1000, MQueueUtil.getWaitingTimeMS(0, 500, 5000));
        // Above 5 minutes.
        assertEquals(1000, MQueueUtil.getWaitingTimeMS(1000, 999, 5000));
        // A growing lag.
        assertEquals(1000, MQueueUtil.getWaitingTimeMS(800, 1000, 5000));
    }
}
