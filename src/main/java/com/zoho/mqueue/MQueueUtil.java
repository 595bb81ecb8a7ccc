package com.zoho.mqueue;

import com.zoho.conf.Configuration;
import com.zoho.instrument.Request;
import com.zoho.instrument.common.CommonCall;
import com.zoho.instrument.common.KafkaCall;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import kafka.api.OffsetRequest;
import kafka.api.PartitionOffsetRequestInfo;
import kafka.cluster.BrokerEndPoint;
import kafka.common.ErrorMapping;
import kafka.common.TopicAndPartition;
import kafka.javaapi.OffsetResponse;
import kafka.javaapi.PartitionMetadata;
import kafka.javaapi.TopicMetadata;
import kafka.javaapi.TopicMetadataRequest;
import kafka.javaapi.TopicMetadataResponse;
import kafka.javaapi.consumer.SimpleConsumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A util class used for the communication with Kafka Topic
 * 
 */
public class MQueueUtil {
    private static final Logger LOGGER = Logger.getLogger(MQueueUtil.class.getName());
    public static final int SOCKET_TIMEOUT_MS = 5000;
    private static final int BUFFER_BYTES = 15000;
    public static final int SEC = 1000;
    public static boolean is_NEW_KAFKA_CALL_CLASS = false;
    public static boolean is_GROUP_NAME_PRESENT = false;

    public static boolean is_DEV_VIEW_AVAILABLE = false;
    public static final String MQCLIENT_CONSUMER_INSTRUMENTATION_ENABLED_KEY = "mqueue.consumer.instrumentation.enabled";

    private static final String MQCONSUMER_REQUEST_KEY = "MQCONSUMER_REQUEST";
    public static int mqCONSUMER_REQUEST_VALUE = 0; // This initial value is not used. The mqCONSUMER_REQUEST_VALUE is
                                                    // assigned
                                                    // during the class loading by checkIsDevViewAvailable().

    static {
        // Sets the value for is_NEW_KAFKA_CALL_CLASS flag for backward compatibility with
        // previous Instrumentation dependency jar.
        MQueueUtil.checkKafkaCallClassVariables();

        // Sets the value for is_GROUP_NAME_PRESENT flag for backward compatibility with
        // previous Instrumentation dependency jar.
        MQueueUtil.checkKafkaCallGroupNameVariable();

        is_DEV_VIEW_AVAILABLE = checkIsDevViewAvailable();
    }

    public static void checkKafkaCallClassVariables() {
        try {
            // The field is only probed by reflection; its absence or a security denial marks the
            // older KafkaCall layout.
            KafkaCall.class.getDeclaredField("messageSize");
            is_NEW_KAFKA_CALL_CLASS = true;
        } catch (NoSuchFieldException ignored) {
            is_NEW_KAFKA_CALL_CLASS = false;
        } catch (SecurityException ignored) {
            is_NEW_KAFKA_CALL_CLASS = false;
        }
    }

    public static void checkKafkaCallGroupNameVariable() {
        try {
            KafkaCall.class.getDeclaredField("consumerGroupName");
            is_GROUP_NAME_PRESENT = true;
        } catch (NoSuchFieldException ignored) {
            is_GROUP_NAME_PRESENT = false;
        } catch (SecurityException ignored) {
            is_GROUP_NAME_PRESENT = false;
        }
    }

    public static boolean checkIsDevViewAvailable() {
        for (Request.requestType reqType : Request.requestType.values()) {
            if (MQCONSUMER_REQUEST_KEY.equalsIgnoreCase(reqType.name())) {
                // The enum constant is matched by name, ignoring case, and its ordinal is kept as
                // the request value. When no constant matches, the value stays 0.
                mqCONSUMER_REQUEST_VALUE = reqType.ordinal();
                return true;
            }
        }

        return false;
    }

    /**
     * Start the KafkaCall.
     *
     * @param kcall KafkaCall instance
     */
    public static void kcallStart(KafkaCall kcall, CommonCall.OperationType type) {
        // The operation is stored as the enum ordinal, so reordering OperationType changes the
        // recorded values.
        kcall.setOperation(type.ordinal());
        kcall.setStartTime(System.currentTimeMillis());
        kcall.start();
    }

    /**
     * Complete the KafkaCall.
     *
     * @param kcall  KafkaCall instance
     * @param e      Null if no exception, else the exception that occurred
     */
    public static void kcallEnd(KafkaCall kcall, Exception e) {
        // None was created when the failure came first, or it was already ended; the caller's
        // exception then propagates.
        if (kcall == null) {
            return;
        }
        // The end time is set before complete() so that the completed call carries it.
        kcall.setEndTime(System.currentTimeMillis());
        if (e != null) {
            kcall.complete(e);
        } else {
            kcall.complete();
        }
    }

    /**
     * Helper method to sleep
     *
     * @param t Time range to sleep
     */
    public static void sleep(long t) {
        try {
            // An interrupt or any other exception only ends the sleep early and is logged; nothing
            // is rethrown to the caller.
            Thread.sleep(t);
        }
        catch(Exception e) {
            LOGGER.fine("Sleep interrupted");
        }
    }

    /**
     * Fetch the current offset for (Topic, Partition) from the latest available time
     * @param topic Topic name
     * @param partition Partition number
     * @param url Kafka Broker URL
     * @return Offset of the Partition
     * @throws Exception If error code is returned from broker or error occurred while getting leader
     */
    public static long fetchLogSize(String topic, int partition, String url) throws Exception{
        SimpleConsumer sc = null;
        try {
            // The leader is looked up first because the offset request has to go to the broker
            // that leads this partition.
            BrokerEndPoint leader = MQueueUtil.getLeader(topic, partition, url);
            sc = new SimpleConsumer(leader.host(), leader.port(), SOCKET_TIMEOUT_MS, BUFFER_BYTES, "PartitionRequest");
            TopicAndPartition topicAndPartition = new TopicAndPartition(topic, partition);
            Map<TopicAndPartition, PartitionOffsetRequestInfo> request =
                    new HashMap<>();
            // LatestTime with a maximum of 1 asks for a single offset: the latest one, the
            // partition's log end.
            PartitionOffsetRequestInfo partitionOffsetRequestInfo = new PartitionOffsetRequestInfo(OffsetRequest.LatestTime(), 1);
            request.put(topicAndPartition, partitionOffsetRequestInfo);

            kafka.javaapi.OffsetRequest offsetRequest = new kafka.javaapi.OffsetRequest(request, OffsetRequest.CurrentVersion(), "OffsetFetcher");
            OffsetResponse response = sc.getOffsetsBefore(offsetRequest);
            // The broker's error code becomes the exception message, so callers get only the
            // numeric code.
            if (response.hasError()) {
                throw new Exception(Short.toString(response.errorCode(topic, partition)));
            }
            // Exactly one offset was requested, so index 0 holds the result.
            return response.offsets(topic, partition)[0];
        }
        finally {
            // The consumer is closed on every path, including when the leader lookup or the
            // request throws.
            if(sc != null) {
                sc.close();
            }
        }
    }
    /**
     * Fetch the Leader Broker from Topic Metadata
     * @param topic Topic name
     * @param partition Partition number
     * @param url Kafka Broker URL
     * @return Leader Broker
     * @throws Exception If the Topic metadata couldn't be fetched or No such Partition exists for the Topic
     */
    private static BrokerEndPoint getLeader(String topic, int partition, String url) throws Exception {
        try {
            TopicMetadata metaData = fetchTopicMetadata(topic, url);
            Iterator<PartitionMetadata> iterator = metaData.partitionsMetadata().iterator();

            while(iterator.hasNext()) {
                PartitionMetadata pm = iterator.next();
                if (pm.partitionId() == partition) {
                    return pm.leader();
                }
            }
            // This is caught just below, so callers always get the "No leader found" exception
            // with the cause attached.
            throw new Exception("No such partition exist for Topic "+topic);
        }
        catch(Exception e) {
            throw new Exception("No leader found for Topic - "+topic+", Partition:"+partition, e);
        }
    }

    private static TopicMetadata fetchTopicMetadata(String topic, String url) throws Exception{
        TopicMetadata metaData = null;
        SimpleConsumer sc = null;
        // -1 is never NoError, so if no broker ever answers, or there are zero retries, the method
        // throws below.
        short errorCode = -1;
        String kafkaUrl = Configurator.getURLWithPort(url, Configurator.KAFKA_PORT);
        String[] clusterConn = kafkaUrl.split(",");
        // Each broker in the list is tried in order, with up to getMetadataRetries() attempts
        // each. The first NoError response ends both loops.
        for(String brokerUrl : clusterConn) {
            String[] ipPort = brokerUrl.split(":");
            for(int retry=0; retry < Configurator.getMetadataRetries(); retry++) {
                try {
                    // A missing port or a non-numeric port fails here, and it is handled like a
                    // failed request: logged, then retried.
                    sc = new SimpleConsumer(ipPort[0], Integer.valueOf(ipPort[1]), SOCKET_TIMEOUT_MS, BUFFER_BYTES, "PartitionRequest");
                    TopicMetadataResponse response = sc.send(new TopicMetadataRequest(Arrays.asList(topic)));
                    // Only one topic is requested, so the response holds at most that topic at
                    // index 0.
                    metaData = response.topicsMetadata().get(0);
                    errorCode = metaData.errorCode();
                    if (errorCode == ErrorMapping.NoError()) {
                        break;
                    }
                } catch (Exception e) {
                    // Failures are only logged at FINE. The last error code read stays in
                    // errorCode, which ends up in the final exception message.
                    LOGGER.log(Level.FINE, "Exception occured while fetching meta-data of topic: {0} from Broker: {1}", new Object[]{topic, brokerUrl});
                } finally {
                    if (sc != null) {
                        sc.close();
                    }
                }
            }
            if (errorCode == ErrorMapping.NoError()) {
                break;
            }
        }
        if(errorCode != ErrorMapping.NoError()) {
            throw new Exception("Couldn't fetch metadata for the Topic - "+topic+", Error code :  "+errorCode);
        }
        // Reached only when the last response had NoError.
        return metaData;
    }
    /**
     * Fetch the Partition Count of the Topic
     * @param topic Topic name
     * @param url Kafka Broker URL
     * @return Number of Partitions
     * @throws Exception If the Topic metadata couldn't be fetched
     */
    public static int getTopicPartitions(String topic, String url) throws Exception{
        return fetchTopicMetadata(topic, url).partitionsMetadata().size();
    }
    /**
     * Calculates the average wait time for which the Consumer Threads have to sleep
     * @param oldVal Previous Logsize
     * @param newVal Current Logsize
     * @param intervalMS Interval in which Offset fetcher was scheduled
     * @return Average Wait time
     */
    public static long getWaitingTimeMS(long oldVal, long newVal, long intervalMS) {
        // Worked numbers: with oldVal=1000, newVal=800 and intervalMS=5000, (800/200)*5000 = 20000
        // ms. The division is integer, so with newVal=600 it gives (600/400)*5000 = 5000 ms.
        long waitMS = 0;
        if(oldVal == 0) {
            waitMS = 0;
        }
        else if(oldVal == newVal) {
            // No change between runs gives twice the interval, for example 10000 ms for a 5000 ms
            // interval.
            waitMS = 2*intervalMS;
        }
        else {
            waitMS = (newVal / (oldVal - newVal)) * intervalMS;
        }
        // A result of 0 or less (a growing lag), or one above 300000 ms (5 minutes), falls back to
        // 1000 ms. This includes the oldVal == 0 case.
        waitMS = (waitMS > 0 && waitMS <= 300000) ? waitMS : 1000;
        return waitMS;
    }
    /**
     * Check Health of the Topic
     * @param topic Topic name
     * @param url Kafka Broker URL
     * @return True if the Topic is Healthy, else False
     * @throws Exception If the Topic metadata couldn't be fetched
     */
    public static boolean checkTopicHealth(String topic, String url) throws Exception{
        List<PartitionMetadata> tpm = fetchTopicMetadata(topic, url).partitionsMetadata();
        boolean healthy = true;
        for (PartitionMetadata pm : tpm) {
            // A single partition without a leader marks the whole topic unhealthy.
            if(pm.leader() == null) {
                healthy = false;
                break;
            }
        }
        return healthy;
    }
    /**
     * Closes Closeable objects safely.
     * @param obj Closeable object
     */
    public static void safeClose(Closeable obj) {
        try {
            if (obj != null) {
                obj.close();
            }
        } catch (Exception e) {
            // Close failures are logged and never rethrown.
            LOGGER.log(Level.SEVERE, "Exception occurred while closing - " + obj, e);
        }
    }

    private final static Integer ZK_MAX_CONNECTIONS_COUNT = 60;

    /*
     * Fetch and checks the zookeeper connection count with the thresold
     */
    public static JSONObject checkZKConnectionThreshold() throws JSONException{
        JSONObject jObj = new JSONObject();

        String consumerUrl = Configuration.getString("mqueue.consumer.url");
        // The URL is split on commas with surrounding whitespace removed. The set drops duplicate
        // hosts.
        Set<String> brokerList = new HashSet<String>(Arrays.asList(consumerUrl.split("\\s*,\\s*")));
        Map<String, Integer> ipToConnectionCount = new HashMap<String, Integer>();
        File output = null;
        try {
            ProcessBuilder builder = new ProcessBuilder("/usr/sbin/lsof", "-i", ":"+Configurator.ZK_PORT);
            // The output goes to a file, so lsof never waits on a full pipe however long it is.
            output = File.createTempFile("lsof", ".out");
            builder.redirectOutput(output);
            Process process = builder.start();
            builder.redirectErrorStream();
            // The call waits at most SOCKET_TIMEOUT_MS for lsof to finish; after that it is killed. A
            // timeout or a non-zero exit is reported through the catch below as status false.
            boolean status = process.waitFor(SOCKET_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if(!status) {
                process.destroy();
                throw new Exception("Timeout occured while checking zookeeper connection count");
            }
            int exitStatus = process.exitValue();
            if(exitStatus != 0) {
                throw new Exception("Zookeeper connection count command exited with non zero status while checking");
            }

            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(output));
                String line = null;
                LOGGER.log(Level.INFO, "Process Input Stream:");
                while ((line = reader.readLine()) != null) {
                    LOGGER.log(Level.INFO, line);
                    // Only ESTABLISHED connections are counted. Each line adds 1 to the first
                    // broker entry it contains as a substring.
                    if(line.contains("ESTABLISHED")) {
                        for(String ip: brokerList) {
                            if(line.contains(ip)) {
                                Integer zkConnectionCount = ipToConnectionCount.get(ip) == null ? 0 : ipToConnectionCount.get(ip);
                                ipToConnectionCount.put(ip, zkConnectionCount+1);
                                break;
                            }
                        }
                    }
                }
                boolean result = true;
                String message = "ZooKeeper connection count is below the threshold to all the broker ip's";
                for(Map.Entry<String, Integer> entry: ipToConnectionCount.entrySet()) {
                    // The limit is inclusive: a host with exactly 60 connections fails. If several
                    // hosts are over the limit, the message names only the last one iterated.
                    if(entry.getValue() >= ZK_MAX_CONNECTIONS_COUNT) {
                        message = "ZooKeeper connection count "+entry.getValue()+" exceeded the max connections count(60) to ip: " + entry.getKey();
                        result = false;
                    }
                }
                jObj.put("message", message);
                jObj.put("status", result);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to fetch the zookeeper connection count: ", e);
            jObj.put("message", "Failed to fetch the zookeeper connection count");
            jObj.put("status", false);
        }
        finally {
            if (output != null) {
                output.delete();
            }
        }
        return jObj;
    }

    private static Set<String> getSortedSet(String commaSeparatedValues) {
        // StringTokenizer skips empty tokens, so consecutive commas add nothing.
        StringTokenizer st = new StringTokenizer(commaSeparatedValues, ",");
        Set<String> sortedSet = new TreeSet<String>();
        while (st.hasMoreTokens()) {
            sortedSet.add(st.nextToken().trim());
        }
        return sortedSet;
    }

    /**
     * The comparison ignores order, surrounding spaces and duplicates. For example, "a,b" and "b,
     * a, a" count as the same cluster.
     */
    public static boolean isSameCluster(String oldClusterIPs, String newClusterIPs) {
        Set<String> oldCluster = getSortedSet(oldClusterIPs);
        Set<String> newCluster = getSortedSet(newClusterIPs);
        return oldCluster.equals(newCluster);
    }

}
