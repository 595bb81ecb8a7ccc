package example;

import com.zoho.mqueue.consumer.BatchMessageConsumer;
import com.zoho.mqueue.consumer.MessageConsumer;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Consumes a topic of the local Kafka with both consumers, and prints what each listener receives.
 */
public class ConsumerExample {

    public static void main(String[] args) throws Exception {
        String topic = "example-" + System.currentTimeMillis();
        System.setProperty("mqueue.consumer.url", "127.0.0.1");
        System.setProperty("mqueue.consumer.batch.size", "10");
        System.setProperty("mqueue.consumer.batch.max.wait.ms", "1000");

        Properties props = new Properties();
        props.setProperty("bootstrap.servers", "127.0.0.1:9092");
        props.setProperty("key.serializer", StringSerializer.class.getName());
        props.setProperty("value.serializer", StringSerializer.class.getName());
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(props)) {
            // Creates the topic (the broker creates topics on first use) and waits for it.
            producer.partitionsFor(topic);

            BatchMessageConsumer<String, String> batchConsumer = new BatchMessageConsumer<>(topic, "example-batch",
                    records -> records.forEach(r -> System.out.println("batch listener: " + r.getKey() + "=" + r.getValue()
                            + " (partition " + r.getPartition() + ", offset " + r.getOffset() + ")")));
            MessageConsumer<String, String> messageConsumer = new MessageConsumer<>(topic, "example-stream",
                    r -> System.out.println("message listener: " + r.getKey() + "=" + r.getValue()
                            + " (partition " + r.getPartition() + ", offset " + r.getOffset() + ")"));
            batchConsumer.start();
            messageConsumer.start();
            // New groups start at the end of the topic: give both time to join before sending.
            Thread.sleep(5000);

            for (int i = 1; i <= 3; i++) {
                producer.send(new ProducerRecord<>(topic, "key" + i, "value" + i)).get();
            }
            Thread.sleep(5000);
            batchConsumer.shutdown();
            messageConsumer.shutdown();
        }
    }
}
