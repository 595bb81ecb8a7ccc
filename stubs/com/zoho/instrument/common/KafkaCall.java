/*
 * Stand-in for the monitoring library com.zoho.instrument, which no registry serves: only the members
 * this project calls. It keeps in memory what it is given and sends nothing over a network.
 */
package com.zoho.instrument.common;

public class KafkaCall extends CommonCall {

    public final String[] brokers;
    public int operation;
    public int tx;
    public int rx;
    public long messageSize;
    public String topic;
    public int partition;
    public long keySize;
    public long valueSize;
    public long offset;
    public String consumerGroupName;

    private KafkaCall(String[] brokers) {
        this.brokers = brokers;
    }

    public static KafkaCall newInstance(String[] brokers) {
        return new KafkaCall(brokers);
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public void setTx(int tx) {
        this.tx = tx;
    }

    public void setRx(int rx) {
        this.rx = rx;
    }

    public int getRx() {
        return rx;
    }

    public void setMessageSize(long messageSize) {
        this.messageSize = messageSize;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setPartition(int partition) {
        this.partition = partition;
    }

    public void setKeySize(long keySize) {
        this.keySize = keySize;
    }

    public void setValueSize(long valueSize) {
        this.valueSize = valueSize;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setConsumerGroupName(String consumerGroupName) {
        this.consumerGroupName = consumerGroupName;
    }
}
