/*
 * Runs on-demand connectivity checks from this host to message-queue nodes. initialize starts a
 * daemon WatchFile on a fixed path in /tmp, and its onCreate callback reads host entries separated
 * by "##", checks each one and appends a JSON report to the same file. An entry containing ".com"
 * is resolved first; every entry then gets TCP probes of the Kafka and ZooKeeper ports, and only
 * when both connect does checkKafkaClient produce and consume a test record. The static
 * isDiagnosisRunning flag blocks repeat runs until onDelete clears it, and mqDiagFile must be set
 * by initialize before onCreate reads it.
 */
package com.zoho.mqueue;

import com.zoho.conf.Configuration;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Watches a trigger file. Creating it, as a plain file of this process's user, runs connectivity
 * checks against each host listed in the file, and the results are appended back into that same
 * file.
 */
public class Diagnostics implements WatchFileListener{
	private static final Logger LOGGER = Logger.getLogger(Diagnostics.class.getName());
	/**
	 * Kept in a static field so the watcher thread stays referenced after initialize returns.
	 */
	private static WatchFile watchFile = null;
	private static final String DIAGNOSTIC_FILE = "mqclient.diagnostics";
	/**
	 * Set at the start of onCreate and cleared only by onDelete, so creating the file again
	 * without deleting it is ignored.
	 */
	private static boolean isDiagnosisRunning = false;
	private static final String DIAGNOSTIC_TOPIC_NAME = "SasMQ";
	/**
	 * Configuration key for the socket connect timeout in milliseconds;
	 * MQueueUtil.SOCKET_TIMEOUT_MS is used when the key is absent.
	 */
	private static final String SOCKET_CONNECTION_TIMEOUT = "mq.client.diagnostics.timeout";
	/**
	 * Every produce and consume targets this single partition, so the consumer's seek and the
	 * producer's write meet on the same log.
	 */
	private static final int PARTITION = 0;
	/**
	 * Shared between initialize, which sets it, and onCreate, which checks, reads and appends to
	 * it.
	 */
	private static File mqDiagFile;
	private static final String ZK_CONNECTIONS_KEY = "ZooKeeper Connections";
	
	/**
	 * Failures are only logged, so the application keeps running without diagnostics if the
	 * watcher cannot start.
	 */
	static void initialize(){
		try{
			String baseDir = "/tmp";
			String fullFile = baseDir+"/"+DIAGNOSTIC_FILE;
			mqDiagFile = new File(fullFile);
			watchFile = new WatchFile(mqDiagFile, new Diagnostics());
			// A daemon thread does not keep the JVM alive on shutdown.
			watchFile.setDaemon(true);
			watchFile.start();
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Failed to initialize Client diagnostics: ", e);
		}
	}
	
	/**
	 * Returns true only when the produce step succeeds and the consume step throws nothing; any
	 * failure appends a hint to diagnosticMessage and returns false. An IOException, such as from
	 * resolving the local host, propagates to the caller.
	 */
	static boolean checkKafkaClient(String nodeIP, StringBuilder diagnosticMessage) throws IOException{
		String broker = nodeIP+":"+Configurator.KAFKA_PORT;
		try(KafkaProducer<String, String> producer = getKafkaProducer(broker)){
			// The consumer group id is this host's address, so each client host commits offsets
			// under its own group.
			try(KafkaConsumer<String, String> consumer =  getKafkaConsumer(broker, InetAddress.getLocalHost().getHostAddress())){
				List<TopicPartition> topicPartitionList = new ArrayList<>();
				topicPartitionList.add(new TopicPartition(DIAGNOSTIC_TOPIC_NAME, PARTITION));
				// Move to the end of the partition so that the next poll returns the diagnostic message
				consumer.assign(topicPartitionList);
				consumer.seekToEnd(topicPartitionList);
				// The records of this poll are discarded; it forces the lazy seekToEnd to take
				// effect before the test record is written, so the later poll starts at the new
				// record.
				consumer.poll(2000);
				long startTime = System.currentTimeMillis();
				String messageToProduce = "This is a diagnostic message "+startTime;
				try{
					long offsetProduced =  -1;
					// The current time is also the record timestamp, and appending it to the text
					// makes each run's message distinct.
					ProducerRecord<String, String> record =  new ProducerRecord<String, String>(DIAGNOSTIC_TOPIC_NAME, PARTITION, System.currentTimeMillis(), "key",messageToProduce);
					// get() blocks until the broker acknowledges the write, so the elapsed time
					// covers the full round trip; a failed send throws into the catch below.
					RecordMetadata metadata = producer.send(record).get();
					offsetProduced = metadata.offset();
					long totalTimeToProduce = System.currentTimeMillis()-startTime;
					diagnosticMessage.append(System.lineSeparator()).append("Message produced successfully to broker ").append(nodeIP).append(" in partition - ").append(String.valueOf(metadata.partition())).append(" at an offset- ").append(String.valueOf(offsetProduced)).append(" in ").append(String.valueOf(totalTimeToProduce)).append(" milliseconds");
					
				}
				catch (Exception ie) {
					LOGGER.log(Level.INFO, "exception while producing message"+ie.toString());
					diagnosticMessage.append(System.lineSeparator()).append("Failed to produce to broker ").append(nodeIP).append(". Kindly check whether Kafka is running properly in that node");
					return false;
				}
				try{
					long offsetConsumed =  -1;
					String consumedMessage = "";
					Long totalTimeToConsume;
					startTime = System.currentTimeMillis();
					// Only the first record of this poll is read. If none arrives within 3000 ms,
					// the offset stays -1, the text stays empty, and success is still reported.
					ConsumerRecords<String,String> records = consumer.poll(3000);
					Iterator<ConsumerRecord<String, String>> consumerRecords =  records.iterator();

					if(consumerRecords.hasNext()){
						ConsumerRecord<String, String> consumeMessageRecord  = consumerRecords.next();
						offsetConsumed = consumeMessageRecord.offset();
						consumedMessage = consumeMessageRecord.value();
					}
					totalTimeToConsume = System.currentTimeMillis()-startTime;
					diagnosticMessage.append(System.lineSeparator()).append("Message '").append(consumedMessage).append("' consumed successfully from broker ").append(nodeIP).append(" at an offset ").append(String.valueOf(offsetConsumed)).append(" in ").append(String.valueOf(totalTimeToConsume)).append(" milliseconds");
				}
				catch (Exception ie) {
					LOGGER.log(Level.INFO, "exception while consuming message"+ie.toString());
					diagnosticMessage.append(System.lineSeparator()).append("Failed to consume from broker ").append(nodeIP).append(". Kindly check whether Kafka is running properly in that node");
					return false; 
				}
			}
		}
		return true;
	}
	
	private static KafkaProducer<String, String> getKafkaProducer(String bootstrapServers){
		Properties props = new Properties();
        props.put("bootstrap.servers", bootstrapServers);
        props.put("acks", "all");
        // With zero retries, one failed send fails the check at once instead of being resent.
        props.put("retries", 0);
        props.put("batch.size", 16384);
        props.put("linger.ms", 1);
        props.put("buffer.memory", 33554432);
        props.put("key.serializer", StringSerializer.class.getName());
        props.put("value.serializer", StringSerializer.class.getName());
        return new KafkaProducer<>(props);
	}
	
	private static KafkaConsumer<String, String> getKafkaConsumer(String bootstrapServers, String groupId){
		Properties props = new Properties();
        props.put("bootstrap.servers", bootstrapServers);
        props.put("group.id", groupId);
        // Offsets are committed automatically every second under the per-host group id.
        props.put("enable.auto.commit", "true");
        props.put("auto.commit.interval.ms", "1000");
        props.put("key.deserializer", StringDeserializer.class.getName());
        props.put("value.deserializer", StringDeserializer.class.getName());
        return new KafkaConsumer<>(props);
	}

	@Override
	public void onCreate() {
		// The flag is not reset on the early returns below, so after a skipped or failed run only
		// onDelete makes the next creation run.
		if(isDiagnosisRunning){
			LOGGER.log(Level.INFO, "Diagnosis is already running in the application server. Hence skipping....");
			return;
		}
		isDiagnosisRunning = true;
		try {
			// The temp directory is shared: another user's file, or a link, is left alone.
			Path diagPath = mqDiagFile.toPath();
			// NOFOLLOW_LINKS makes both checks examine the path itself, so a symbolic link fails
			// the regular-file test instead of resolving to its target.
			if(!Files.isRegularFile(diagPath, LinkOption.NOFOLLOW_LINKS) || !Files.getOwner(diagPath, LinkOption.NOFOLLOW_LINKS).getName().equals(System.getProperty("user.name"))){
				LOGGER.log(Level.SEVERE, "Diagnostic file is not a plain file of this user. Hence skipping....");
				return;
			}
			// Opening in append mode keeps the existing contents, which are read next through a
			// separate call.
			try(BufferedWriter diagnosisDumpWriter =  new BufferedWriter(new FileWriter(mqDiagFile,true))){
				String jsonDataAsString = new String(Files.readAllBytes(mqDiagFile.toPath()),"UTF-8").trim();
				String[] dataArray  = jsonDataAsString.split("##");
				// String.split returns no elements only when the trimmed text is made up entirely
				// of "##" separators.
				if(dataArray.length == 0){
					LOGGER.log(Level.SEVERE, "Failed to read URL data from Diagnostic file");
					return;
				}
				JSONObject diagnosticData = new JSONObject();
				// Each entry's result is stored under the entry text, so a repeated entry
				// overwrites the earlier result.
				for(int index=0;index< dataArray.length;index++){
					try{
						StringBuilder diagnosticMessage = new StringBuilder();
						JSONObject diagnosticsStatus = new JSONObject();
						boolean status = false;
						// Only entries containing ".com" get an explicit DNS lookup; plain IP
						// addresses and other names go straight to the port probes.
						if(dataArray[index].contains(".com")){
							diagnosticMessage.append("Client diagnostics called with domain. Fetching IP Address mapped to domain");
							try{
								InetAddress in = InetAddress.getByName(dataArray[index]);
								diagnosticMessage.append(System.lineSeparator()).append("Domain is reachable in the machine and mapped to IP ").append(in.getHostAddress()).append(". Checking whether the domain is reachable with port");
							}
							catch(UnknownHostException ex){
								diagnosticMessage.append(System.lineSeparator()).append("Host ").append(dataArray[index]).append(" is not reachable from application server. Kinldy check and fix it.");
								diagnosticsStatus.put("message", diagnosticMessage.toString());
								diagnosticsStatus.put("status", status);
								diagnosticData.put(dataArray[index],diagnosticsStatus);
								// An unresolvable domain skips the port and client checks and
								// records status false.
								continue;
							}
						}
						boolean isConnected = checkConnectionToPort(dataArray[index], Configurator.KAFKA_PORT,diagnosticMessage,"Kafka");
						// The non-short-circuit & runs the ZooKeeper probe even when Kafka failed,
						// so the message reports both ports.
						isConnected = isConnected & checkConnectionToPort(dataArray[index], Configurator.ZK_PORT,diagnosticMessage,"ZooKeeper");
						if(isConnected==false){
							diagnosticsStatus.put("message", diagnosticMessage.toString());
							diagnosticsStatus.put("status", status);
							diagnosticData.put(dataArray[index],diagnosticsStatus);
						}
						else{
							if(Diagnostics.checkKafkaClient(dataArray[index], diagnosticMessage)){
								status = true;
							}
							diagnosticsStatus.put("message", diagnosticMessage.toString());
							diagnosticsStatus.put("status", status);
							diagnosticData.put(dataArray[index],diagnosticsStatus);
						}
					} catch (JSONException e) {
						LOGGER.log(Level.SEVERE, "Exception occured when writing client diagnostic data to JSON", e);
					}
				}
				try{
					// Added under its own key beside the per-host results, whatever the outcome of
					// the host checks.
					JSONObject zkConnections = MQueueUtil.checkZKConnectionThreshold();
					diagnosticData.put(ZK_CONNECTIONS_KEY,zkConnections);
				}  catch (JSONException e) {
					LOGGER.log(Level.SEVERE, "Exception occured when getting ZK Connection timeout ", e);
				}
				// The report is framed by "##" lines, the same separator used to split the input
				// entries.
				diagnosisDumpWriter.append(System.lineSeparator()).append("##").append(System.lineSeparator()).append(diagnosticData.toString()).append(System.lineSeparator()).append("##");
			}
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Exception occured when running MQ Client diagnostics", e);
		}
	}
	
	/**
	 * Returns true on a completed connect; otherwise appends a timeout or unreachable message and
	 * returns false.
	 */
	private static boolean checkConnectionToPort(String hostName, int port, StringBuilder diagnosticMessage, String serviceName) throws IOException{
		// try-with-resources closes the probe socket right after the connect attempt.
		try(Socket telnet = new Socket()){
			// InetSocketAddress resolves the name here; an unresolved host fails the connect with
			// an IOException and takes the unreachable branch.
			SocketAddress sock = new InetSocketAddress(hostName,port);
			telnet.connect(sock, Configuration.getInteger(SOCKET_CONNECTION_TIMEOUT,MQueueUtil.SOCKET_TIMEOUT_MS));
			diagnosticMessage.append(System.lineSeparator()).append("Successfully created connection to ")
							.append(serviceName)
							.append(" using ")
							.append(hostName).append(" on port ")
							.append(port);
			return true;
		}
		catch (SocketTimeoutException ste) {
			diagnosticMessage.append(System.lineSeparator()).append("Time out occured when connecting to ")
							.append(hostName).append(" on port ")
							.append(port).append(". Kindly check whether there is some issue with network");
		}
		catch (IOException ex){
			diagnosticMessage.append(System.lineSeparator()).append("Domain/IP ")
							.append(hostName).append(" is not reachable in port ")
							.append(port).append(". Kindly check whether ")
							.append(serviceName).append(" is running in the cluster or L3 mapping if correct in case of using domain.");
		}
		return false;
	}

	@Override
	public void onDelete() {
		// Clears the run flag so the next creation of the file starts a new diagnosis.
		isDiagnosisRunning = false;
	}
}
