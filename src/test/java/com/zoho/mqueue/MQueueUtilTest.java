package com.zoho.mqueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MQueueUtilTest {

    @Test
    void sameClusterAndWaitingTimeFollowTheirRules() {
        assertTrue(MQueueUtil.isSameCluster("a,b", "b, a, a"));
        assertTrue(MQueueUtil.isSameCluster("a,,b", " a,b "));
        assertFalse(MQueueUtil.isSameCluster("a,b", "a"));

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
