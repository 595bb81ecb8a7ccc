/*
 * Keeps one consumer group's connection settings for a topic, gates consumption on a ready flag,
 * and moves consumption to another cluster when configuration changes. config loads the topic's
 * properties, reads the enabled flag, resolves hosts and partition count through initConsumer, and
 * then registers for live changes to the URL, switch URL, mirror-topic and enabled keys.
 * valueChanged either updates the ready flag or starts a switch. Each switch runs on its own
 * thread through SwitchEvent, which can first wait for lag to drain, then blocks readers, rewrites
 * connection properties, kills and restarts the streams through the subclass, and restores
 * readiness. Consumer threads wait on the flag through checkAndBlockConsumer.
 */
package com.zoho.mqueue.consumer;

import com.zoho.conf.Configuration;
import com.zoho.conf.ConfigurationListener;
import com.zoho.mqueue.Configurator;
import com.zoho.mqueue.MQueueUtil;
import com.zoho.mqueue.exception.ConsumerNotReadyException;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

abstract class AbstractConsumer implements Receiver, ConfigurationListener {

    private String topic;

    private String consumerTopicName;

    String consumerGroup;

    private String consumerUrl;

    Properties consumerProp;

    /**
     * Written by configuration callbacks and switch threads and read by consumer threads, hence
     * volatile.
     */
    private volatile boolean isReady = true;

    /**
     * Reset to 0 before every reinitialisation, so it stays 0 if the partition lookup fails or the
     * topic has no partitions. The lag loops then do nothing, and a switch does not restore
     * readiness.
     */
    int partitions;

    /**
     * Set by the subclass start and reused by switch and restart to bring back the same number of
     * streams.
     */
    int numThread;

    private boolean asByteArray = false;

    /**
     * Latest switch; starting a new one interrupts it.
     */
    private SwitchEvent switchEvent = null;

    String[] consumerHosts;

    /**
     * Set by the subclass killStreams and cleared in initConsumer; checkAndBlockConsumer exits
     * with InterruptedException while it is set.
     */
    AtomicBoolean killStreamStatus = new AtomicBoolean(false);

    /**
     * Subclasses must set this before config, because it chooses the property set and whether
     * hosts resolve to a Kafka or a ZooKeeper URL.
     */
    boolean isBatchConsumer = false;

    private MQRebalanceListener rebalanceListener;

    private static final String CONSUMER_URL_PROPERTY = "mqueue.consumer.url";
    private static final String CONSUMER_SWITCH_URL_PROPERTY = "mqueue.consumer.switch.url";
    private static final String CONSUMER_USE_MIRROR_TOPIC_PROPERTY = "mqueue.consumer.usemirrortopic";
    private static final Logger LOGGER = Logger.getLogger(AbstractConsumer.class.getName());

    private static final String CONSUMER_ENABLED_PROP = "mqueue.consumer.enabled";
    private static final String ALLOW_DATA_LOSS = "mqueue.allow.dataloss";
    private static final String MIRROR_TOPIC_SUFFIX = "_mirror";

    private boolean isMirrorTopic = false;
    /**
     * Makes checkForPendingSwitch act at most once per instance.
     */
    private boolean doPendingCheck = true;

    abstract void killStreams();

    void config(String topic, String consumerGroup) throws Exception {

        this.topic = topic;
        this.consumerGroup = consumerGroup;

        // The caller's consumer group overrides any group.id in the loaded properties.
        this.consumerProp = MQConsumerConfig.getInstance().getProperties(topic, isBatchConsumer);
        consumerProp.put("group.id", consumerGroup);

        // Read for this topic, defaulting to "true"; parseBoolean turns any value other than
        // "true" (case ignored) into false.
        this.isReady = Boolean.parseBoolean(Configurator.getProperty(CONSUMER_ENABLED_PROP, topic, "true"));

        this.initConsumer();

        Set<String> keys = Stream.of(CONSUMER_URL_PROPERTY, CONSUMER_SWITCH_URL_PROPERTY,
                CONSUMER_USE_MIRROR_TOPIC_PROPERTY, CONSUMER_ENABLED_PROP)
                .map(key -> key + ".*")
                .collect(Collectors.toSet());
        // Registration comes after initConsumer, so consumerUrl and partitions are already set
        // when a change reaches the switch path.
        Configuration.registerKeyPatterns(keys, this);
    }

    private void initConsumer() throws Exception {

        // Only on the first call; a switch sets consumerUrl to the new URL before calling this
        // again.
        if (consumerUrl == null) {
            consumerUrl = MQConsumerConfig.getInstance().getHosts(topic);
        }

        // Must run before getTopicPartitions, because getTopic returns the name this sets.
        this.updateMirrorTopicStatus(Configurator.getBoolean(CONSUMER_USE_MIRROR_TOPIC_PROPERTY));

        // Overwrites consumerUrl with its resolved form, for example a Kafka URL for batch
        // consumers.
        consumerUrl = isBatchConsumer ? MQConsumerConfig.getInstance().getKafkaURLForHost(consumerUrl) : MQConsumerConfig.getInstance().getZkURLForHost(consumerUrl);

        // A value of "h1:2181,h2:2181" gives two host entries.
        consumerHosts = consumerUrl.split(",");

        this.partitions = getTopicPartitions();

        LOGGER.log(Level.INFO, "No of partitions :: " + partitions);

        // Clears the kill flag so freshly started streams pass checkAndBlockConsumer.
        killStreamStatus.set(false);

    }

    /**
     * With reflow enabled, the first call compares the switch URL, in its ZooKeeper form, with the
     * current URL and switches when they differ. Later calls, and calls with reflow off, only log.
     */
    protected void checkForPendingSwitch() throws Exception {
        if (Configurator.reflowEnabled(this.topic) && doPendingCheck) {
            doPendingCheck = false;

            String switchUrl = Configurator.getProperty(CONSUMER_SWITCH_URL_PROPERTY, topic);

            if (switchUrl != null && !consumerUrl.equals(MQConsumerConfig.getInstance().getZkURLForHost(switchUrl))) {
                LOGGER.log(Level.INFO, "Triggering pending switch");
                this.switchConsumer(switchUrl);
            }
        } else {
            LOGGER.log(Level.INFO, "No pending switch");
        }
    }

    /**
     * A per-topic enabled key always applies. The common key applies only while no per-topic key
     * is set. All other keys go to the reflow or the legacy handler.
     */
    public void valueChanged(String key, String reloadedValue) {
        if ((CONSUMER_ENABLED_PROP + "." + topic).equals(key)) {
            this.isReady = Boolean.parseBoolean(reloadedValue);
        } else if (CONSUMER_ENABLED_PROP.equals(key) && Configuration.getString(CONSUMER_ENABLED_PROP + "." + topic) == null) {
            this.isReady = Boolean.parseBoolean(reloadedValue);
        } else if(Configurator.reflowEnabled(this.topic)) {
            reflowValueChanged(key, reloadedValue);
        } else {
            legacyValueChanged(key, reloadedValue);
        }
    }

    private void legacyValueChanged(String key, String reloadedValue) {
        // Without reflow, only the main URL key can trigger a switch.
        if (triggerSwitch(CONSUMER_URL_PROPERTY, key)) {
            this.switchConsumer(reloadedValue);
        }
    }

    private void reflowValueChanged(String key, String reloadedValue) {
        if(triggerSwitch(CONSUMER_SWITCH_URL_PROPERTY, key)) {
            this.switchConsumer(reloadedValue);
        } else if(triggerSwitch(CONSUMER_USE_MIRROR_TOPIC_PROPERTY, key)) {
            handleMirrorTopicSwitch(reloadedValue);
        }
    }

    /**
     * For topic "orders", "mqueue.consumer.url.orders" always matches, while "mqueue.consumer.url"
     * matches only while "mqueue.consumer.url.orders" is unset.
     */
    private boolean triggerSwitch(String key, String reloadedKey) {
        boolean isTopicKey = (key + "." + this.topic).equals(reloadedKey);
        boolean isCommonKey = key.equals(reloadedKey);
        boolean topicKeyExists = Configurator.getString(key + "." + this.topic) != null;
        return isTopicKey || (isCommonKey && !topicKeyExists);
    }

    /**
     * Only the exact string "true" enables the mirror. A value equal to the current state does
     * nothing. The target is the switch URL, falling back to the main URL. initConsumer then
     * re-reads the mirror flag and picks the topic name.
     */
    private void handleMirrorTopicSwitch(String reloadedValue) {
        boolean mirrorTopicEnabled = "true".equals(reloadedValue);
        if(this.isMirrorTopic == mirrorTopicEnabled) {
            LOGGER.log(Level.INFO, "Not switching the consumers as the Mirror topic status has not changed");
            return;
        }
        String url = Configurator.getProperty(CONSUMER_SWITCH_URL_PROPERTY, this.topic);
        if (url == null) {
            url = Configurator.getProperty(CONSUMER_URL_PROPERTY, this.topic);
        }
        this.switchConsumer(url);
    }

    /**
     * The previous event sees the interrupt only while it is waiting for lag, or right after; it
     * then returns without touching the consumer.
     */
    void switchConsumer(String url, boolean consumerEnabled, boolean checkConsumerLag) {

        if (this.switchEvent != null) {
            this.switchEvent.interrupt();
        }
        this.switchEvent = new SwitchEvent(consumerEnabled, checkConsumerLag, url);

        Thread t = new Thread(this.switchEvent);
        t.start();
    }

    void switchConsumer(String url) {
        String old = Configurator.getHosts(this.consumerUrl);
        // Host lists are compared, so a change that keeps the cluster does not restart anything.
        if(MQueueUtil.isSameCluster(old, url)) {
            LOGGER.log(Level.WARNING, "Consumer switch is not triggered since old " +
                    "URL {0} and new URL {1} are same.", new String[]{old, url});
            return;
        }

        boolean consumerEnabled = Boolean.parseBoolean(Configurator.getProperty(CONSUMER_ENABLED_PROP, topic, "true"));
        // Lag must drain before the switch unless data loss is allowed; the default "false" keeps
        // the check on.
        boolean consumerLagCheck = !Configurator.getBoolean(ALLOW_DATA_LOSS,"false");
        switchConsumer(url, consumerEnabled, consumerLagCheck);
    }

    void checkAndBlockConsumer() throws InterruptedException, ConsumerNotReadyException {
        // Returns at once when ready; otherwise polls every 3 s until ready, or throws once
        // streams are being killed.
        while (!getStatus()) {
            MQueueUtil.sleep(3000L);
            LOGGER.log(Level.INFO, "Consumer is not ready, waiting for 3 sec");

            if (killStreamStatus.get()) {
                throw new InterruptedException("Kill stream has been triggered so exiting!!");
            }
        }
    }

    class SwitchEvent implements Runnable {

        private boolean consumerEnabled;

        private boolean checkConsumerLag;

        private String url;

        private volatile boolean interrupted = false;

        SwitchEvent(boolean consumerEnabled, boolean checkConsumerLag, String url) {
            this.consumerEnabled = consumerEnabled;
            this.checkConsumerLag = checkConsumerLag;
            this.url = url;
        }

        @Override
        public void run() {
            try {

                // Readiness is set to the target value first, so an enabled consumer keeps
                // draining the old cluster while lag is checked.
                AbstractConsumer.this.isReady = this.consumerEnabled;

                LOGGER.log(Level.INFO, "Switch has been triggered for consumer group: {0}, topic: {1}",
                        new Object[]{AbstractConsumer.this.consumerGroup, AbstractConsumer.this.topic});

                LOGGER.log(Level.INFO, "Status:: " + AbstractConsumer.this.isReady + ", Url:: " +
                        url + " ,Consumer Lag Check:: " + checkConsumerLag);

                if (checkConsumerLag) {
                    LOGGER.log(Level.INFO, "Consumer will switch once lag will become 0, since it is not forced switch");
                    checkLagAndSwitch();

                    if (this.interrupted) {
                        LOGGER.log(Level.INFO, "Switch event has been interrupted so exiting for Topic -" + AbstractConsumer.this.topic);
                        return;
                    }
                }

                //Block consumer thread while changing consumer URL
                AbstractConsumer.this.isReady = false;

                AbstractConsumer.this.consumerUrl = this.url;
                // Both connection keys are rewritten, so either consumer type picks up the new
                // cluster.
                AbstractConsumer.this.consumerProp.setProperty("zookeeper.connect", MQConsumerConfig.getInstance().getZkURLForHost(this.url));
                AbstractConsumer.this.consumerProp.setProperty("bootstrap.servers", MQConsumerConfig.getInstance().getKafkaURLForHost(this.url));
                AbstractConsumer.this.partitions = 0;

                AbstractConsumer.this.killStreams();
                // If reinitialisation or start throws, the catch only logs, and the consumer stays
                // blocked with isReady false.
                AbstractConsumer.this.initConsumer();
                AbstractConsumer.this.start(AbstractConsumer.this.numThread);

                // Stores the new URL only after the streams have been restarted.
                MQConsumerConfig.getInstance().setClientUrl(topic, url);

                MQueueUtil.sleep(3000L);

                // Readiness comes back only when the new cluster reported partitions; with 0 the
                // consumer stays blocked.
                if(AbstractConsumer.this.partitions != 0) {
                    AbstractConsumer.this.isReady = this.consumerEnabled;
                }

                OffsetHandler.refreshGroupCoordinator(AbstractConsumer.this.topic, AbstractConsumer.this.consumerGroup);

                LOGGER.log(Level.INFO, "Consumers switched successfully");
            } catch (Exception e) {

                LOGGER.log(Level.SEVERE, "Exception occurred while switching consumer of topic: " +
                        AbstractConsumer.this.topic + ", group: " + AbstractConsumer.this.consumerGroup + ", Exception ", e);

            }
        }

        /**
         * Loops until the summed lag reaches 0 or the event is interrupted. The next sleep comes
         * from getWaitingTimeMS, using the previous lag (0 on the first pass), the current lag,
         * and the last sleep (starting at 1000 ms).
         */
        private void checkLagAndSwitch() {

            long oldLag = 0;
            long sleepMs = 1000;
            boolean mirrorLag = true;

            while (mirrorLag && !this.interrupted) {

                long totalLag = this.getTotalLag();

                if (totalLag > 0) {
                    sleepMs = MQueueUtil.getWaitingTimeMS(oldLag, totalLag, sleepMs);

                    LOGGER.log(Level.INFO, "Mirror lag for Topic - {0}, is: {1}, waiting for {2} Sec.",
                            new Object[]{AbstractConsumer.this.topic, totalLag, (sleepMs / MQueueUtil.SEC)});
                    MQueueUtil.sleep(sleepMs);
                    oldLag = totalLag;
                } else {
                    mirrorLag = false;
                }
            }
        }

        /**
         * Sums lag over partitions 0 to partitions-1, so 0 partitions gives 0 and no wait. Any
         * failure counts as lag 1, so the wait goes on instead of switching.
         */
        private long getTotalLag() {
            long lagTotal = 0L;
            try {
                for (int i = 0; i < AbstractConsumer.this.partitions; i++) {
                    lagTotal += OffsetHandler.getConsumerLag(AbstractConsumer.this.getTopic(), i, consumerGroup);
                }
            } catch (Exception e) {
                lagTotal = 1L;
                LOGGER.log(Level.SEVERE, "Exception occurred while fetching consumer lag", e);
            }
            return lagTotal;
        }

        void interrupt() {
            this.interrupted = true;
        }
    }

    private int getTopicPartitions() throws Exception {
        // Uses the mirror topic name when it is active, together with the hosts parsed from the
        // current URL.
        return MQueueUtil.getTopicPartitions(getTopic(), Configurator.getHosts(consumerUrl));
    }

    public void stop() {
        LOGGER.log(Level.INFO, "Stop has been called, so calling killStream()");
        killStreams();
    }

    /**
     * Skips killStreams when the kill flag is already set. Failures are logged, not thrown.
     */
    public void restart() {
        LOGGER.log(Level.INFO, "restart() has been called...");

        try {
            partitions = 0;
            if (!killStreamStatus.get()) {
                killStreams();
            }
            initConsumer();
            start(numThread);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "exception occurred while restarting consumer", e);
        }
    }

    /**
     * If a lookup throws, the entries already fetched are returned.
     */
    public Map<Integer, Long> getPartitionLag() {

        Map<Integer, Long> partitionVsOffset = new HashMap<>(this.partitions);

        try {
            for (int i = 0; i < partitions; i++) {
                partitionVsOffset.put(i, OffsetHandler.getConsumerLag(getTopic(), i, consumerGroup));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while fetching consumer lag", e);
        }
        return partitionVsOffset;
    }

    private void updateMirrorTopicStatus(boolean status) {
        this.isMirrorTopic = status;
        // The suffix applies only with reflow enabled: "orders" becomes "orders_mirror".
        consumerTopicName = (Configurator.reflowEnabled(this.topic)) && this.isMirrorTopic ? this.topic + MIRROR_TOPIC_SUFFIX : this.topic;
    }

    public boolean getStatus() {
        return isReady;
    }

    void setStatus(boolean isReady) {
        this.isReady = isReady;
    }

    /**
     * Returns the name actually consumed, which may be the mirror name rather than the configured
     * topic.
     */
    public String getTopic() {
        return consumerTopicName;
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }

    public boolean isAsByteArray() {
        return asByteArray;
    }

    public void setAsByteArray(boolean asByteArray) {
        this.asByteArray = asByteArray;
    }

    public int getPartitions() {
        return partitions;
    }

    public MQRebalanceListener getRebalanceListener() {
        return rebalanceListener;
    }

    public void setRebalanceListener(MQRebalanceListener rebalanceListener) {
        this.rebalanceListener = rebalanceListener;
    }
}
