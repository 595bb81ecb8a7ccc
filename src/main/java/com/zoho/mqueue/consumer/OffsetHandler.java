/*
 * Commits and fetches a consumer group's offset for one topic partition through blocking requests
 * to the group's coordinator broker, and derives consumer lag from the fetched offset. The
 * coordinator is found by asking each configured broker in turn. It is cached per topic-and-group
 * key in a static concurrent map, and commit and fetch read from that map. Each request opens its
 * own channel and closes it in a finally block. The public retry loops repeat a single attempt up
 * to the configured retry count and re-resolve the coordinator after each failed attempt.
 */
package com.zoho.mqueue.consumer;

import com.zoho.instrument.common.CommonCall;
import com.zoho.instrument.common.KafkaCall;
import com.zoho.instrument.common.KafkaConnectionCall;
import com.zoho.mqueue.Configurator;
import com.zoho.mqueue.MQueueUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import kafka.api.GroupCoordinatorRequest;
import kafka.cluster.Broker;
import kafka.cluster.BrokerEndPoint;
import kafka.common.ErrorMapping;
import kafka.common.OffsetAndMetadata;
import kafka.common.OffsetMetadata;
import kafka.common.OffsetMetadataAndError;
import kafka.common.TopicAndPartition;
import kafka.javaapi.GroupCoordinatorResponse;
import kafka.javaapi.OffsetCommitRequest;
import kafka.javaapi.OffsetCommitResponse;
import kafka.javaapi.OffsetFetchRequest;
import kafka.javaapi.OffsetFetchResponse;
import kafka.network.BlockingChannel;

import org.apache.kafka.common.protocol.SecurityProtocol;

/**
 * <p> Responsible for committing and fetching the consumer offset details through the group coordinator.</p>
 */
public class OffsetHandler
{

	private static final Logger LOGGER = Logger.getLogger(OffsetHandler.class.getName());
	
	/**
	 * Keyed by topic + "-" + group and shared by every caller in the JVM; only
	 * refreshGroupCoordinator writes it and getConsumerCoordinatorChannel reads it.
	 */
	private static Map<String, Broker> consumerGroupCoordinator = new ConcurrentHashMap<String, Broker>();
	
	/**
	 * Returned by the commit path when no error code was read from a response.
	 */
	private static final short UNKNOWN_CODE_ERROR = -1;
	private static final int  CHANNEL_READ_TIMEOUT_MS = 5 * MQueueUtil.SEC;
	
	/**
	 * 604800 * 1000 is int arithmetic giving 604,800,000, which fits below Integer.MAX_VALUE
	 * before widening to long.
	 */
	private static final long OFFSET_EXPIRE_TIME_MS =  604800 * 1000; 	//7 DAYS in MS so the default retention of offset is 1 week
	
	/**
	 * getConsumerLag compares the fetched offset against this value and reports zero lag on a
	 * match.
	 */
	private static final long DEFAULT_CONSUMER_OFFSET = -1L;

	/**
	 * Returns NoError at once; any other error code or exception leads to a refresh and another
	 * attempt. Exceptions are swallowed except on the last attempt, while a final error code is
	 * returned, not thrown. With 3 retries and error code 16 on each try, it returns 16 after
	 * three refreshes. With retries of 0 or less, it returns -1 without sending anything.
	 */
	public static short commitOffset(String topic, String group, int partition , long offset) throws Exception
	{
		short statusCode = UNKNOWN_CODE_ERROR;

		int retries = Configurator.getMetadataRetries();

		for(int i = 1; i <= retries; i++)
		{
			try
			{
				statusCode = commitOffsetToKafka(topic, group, partition , offset);

				if(statusCode == ErrorMapping.NoError())
				{
					return statusCode;
				}
			}
			catch(Exception e)
			{
				if(i == retries)
				{
					throw e;
				}
			}
			// Runs after the last failed attempt too, so the next caller starts with an updated
			// cache.
			refreshGroupCoordinator(topic, group);
		}

		return statusCode;
	}

	/**
	 * Broker error codes arrive here as exceptions thrown by fetchConsumerOffset, so they are
	 * retried like network failures. With retries of 0 or less, it returns 0 without contacting
	 * any broker.
	 */
	public static long getConsumedOffset(String topic, String group, int partition) throws Exception
	{
		long offset = 0;

		int retries = Configurator.getMetadataRetries();

		for(int i = 1; i <= retries; i++)
		{
			try
			{
				offset = fetchConsumerOffset(topic, group, partition);
				return offset;
			}
			catch(Exception e)
			{
				LOGGER.log(Level.INFO, e.getMessage());

				if(i == retries)
				{
					throw e;
				}
			}
			refreshGroupCoordinator(topic, group);
		}

		return offset;
	}

	/** Method to update group coordinator whenever offset commit or fetch fails while group coordinator is being shifted to other brokers */
	static synchronized void refreshGroupCoordinator(String topic, String consumerGroup)
	{
		try
		{
			// Must match the key built in getConsumerCoordinatorChannel, or lookups miss the
			// refreshed entry.
			String key = topic + "-" + consumerGroup;
			Broker broker = getConsumerCoordinatorBroker(topic, consumerGroup);

			// A null lookup leaves any existing cached coordinator in place.
			if(broker != null)
			{
				Broker oldCoordinator = consumerGroupCoordinator.get(key);

				if(oldCoordinator != null)
				{
					String oldHost = oldCoordinator.getBrokerEndPoint(SecurityProtocol.PLAINTEXT).connectionString();
					String newHost = broker.getBrokerEndPoint(SecurityProtocol.PLAINTEXT).connectionString();

					// Host and port are compared, so the same host on a different port replaces the
					// cached broker.
					if(oldHost.equals(newHost))
					{
						return;
					}
				}
				consumerGroupCoordinator.put(key,broker);
			}
		}
		catch(Exception e)
		{
			// Failures are only logged, so callers detect a missing coordinator through an empty
			// cache entry.
			LOGGER.log(Level.SEVERE, "Exception occurred while refreshing group coordinator", e);
		}
	}

	/**
	 * Tries each comma-separated host:port from the topic's URL and stops at the first broker that
	 * answers with NoError. If every broker answers with an error code and none throws, it returns
	 * null.
	 */
	private static Broker getConsumerCoordinatorBroker(String topic, String groupName) throws Exception 
	{
		Broker broker = null;
		BlockingChannel channel = null;
		KafkaConnectionCall kcon = new KafkaConnectionCall();
		Exception ex = null;

		String connection = MQConsumerConfig.getInstance().getKafkaURL(topic);
		String[] conns = connection.split(",");

		for (String brokerCon : conns)
		{
			try
			{
				// Reset on each broker, so only the last broker's outcome decides the throw below:
				// an earlier exception followed by an error-code reply still returns null.
				ex = null;
				String[] hostPort = brokerCon.split(":");
				String host = hostPort[0];

				kcon.setDestination(host);
				kcon.setStartTime(System.currentTimeMillis());
				kcon.start();

				// Parsed after kcon.start, so a missing or malformed port is recorded as a failed
				// connection call.
				int port = Integer.valueOf(hostPort[1]);

				channel = getBlockingChannel(host, port);
				channel.connect();

				channel.send(new  GroupCoordinatorRequest(groupName, GroupCoordinatorRequest.CurrentVersion(), 1, "consumer-metadata-request"));

				GroupCoordinatorResponse cmr = GroupCoordinatorResponse.readFrom(channel.receive().payload());

				if (cmr.errorCode() == ErrorMapping.NoError())
				{
					// Wrapped as PLAINTEXT because refresh and channel creation read the PLAINTEXT
					// endpoint.
					broker = new Broker(cmr.coordinator(), SecurityProtocol.PLAINTEXT);

					break;
				} // end if
			}
			catch (Exception e) 
			{
				ex = e;
			}
			finally
			{
				kcon.setEndTime(System.currentTimeMillis());

				if (ex != null) 
				{
					kcon.complete(ex);
				} else 
				{
					kcon.complete();
				}

				closeChannel(channel);
			}
		} // end for

		if (ex != null)
		{
			LOGGER.severe("No Coordinator broker availabe for group: " + groupName);

			throw ex;
		} // end if
		return broker;
	}

	private static BlockingChannel getBlockingChannel(String host, int port) 
	{
		// Each call builds a new, unconnected channel with default buffers and the class read
		// timeout.
		return new BlockingChannel(host, port, BlockingChannel.UseDefaultBufferSize(), BlockingChannel.UseDefaultBufferSize(), CHANNEL_READ_TIMEOUT_MS);
	}

	private static short commitOffsetToKafka(String topic, String group, int partition, long offset) throws Exception 
	{
		BlockingChannel channel = null;

		short errorCode = UNKNOWN_CODE_ERROR;
		
		KafkaCall kcall = null;
		Exception ex = null;
		
		try
		{
			TopicAndPartition partitionInfo = new TopicAndPartition(topic, partition);

			Map<TopicAndPartition, OffsetAndMetadata> offsetMap = new LinkedHashMap<TopicAndPartition, OffsetAndMetadata>();
			
			long currTime = System.currentTimeMillis();
			long expireTime = currTime + OFFSET_EXPIRE_TIME_MS;
			
			// Stores offset + 1, the next offset to read. Committing processed offset 41 stores
			// 42, which is why getConsumerLag can subtract the stored value directly from the log
			// size.
			offsetMap.put(partitionInfo, new OffsetAndMetadata(new OffsetMetadata(offset + 1, "Committing offset"), System.currentTimeMillis(), expireTime));
			 
			channel = getConsumerCoordinatorChannel(topic, group);
			
			kcall = KafkaCall.newInstance(new String[] { channel.host() + ":" + String.valueOf(channel.port()) });
			
			OffsetCommitRequest commitReq = new OffsetCommitRequest(group, offsetMap, 0 , "offset-commit-request", (short) 1);
			
			kcall.setTx(commitReq.underlying().sizeInBytes());
			
			MQueueUtil.kcallStart(kcall, CommonCall.OperationType.COMMIT);
			
			// The channel from getConsumerCoordinatorChannel is always new, so this connect always
			// runs.
			if(!channel.isConnected())
			{
				channel.connect();
			}
			synchronized (channel)
			{
				channel.send(commitReq.underlying());
				OffsetCommitResponse commitResp = OffsetCommitResponse.readFrom(channel.receive().payload());

				if (commitResp.errorCode(partitionInfo) == ErrorMapping.NoError())
				{
					LOGGER.log(Level.INFO, "Offset - " + offset + " committed successfully");
				}
				
				// The partition's code is returned instead of thrown, so commitOffset decides
				// whether to retry.
				errorCode = commitResp.errorCode(partitionInfo);
			}
			if(MQueueUtil.is_NEW_KAFKA_CALL_CLASS)
			{
				kcall.setTopic(topic);
				kcall.setPartition(partition);
				kcall.setOffset(offset);
				if(MQueueUtil.is_GROUP_NAME_PRESENT)
				{
					kcall.setConsumerGroupName(group);
				}
			}
		}
		catch(Exception e)
		{
			// Kept so kcallEnd in the finally block records the failure before the exception
			// propagates.
			ex = e;
			throw e;
		}
		finally 
		{
			// kcall is still null if the coordinator lookup threw before it was created.
			MQueueUtil.kcallEnd(kcall, ex);
			closeChannel(channel);
		}
		return errorCode;
	}

	private static long fetchConsumerOffset(String topic, String group , int partition) throws Exception
	{
		long offset = 0;

		BlockingChannel channel = null;
		
		KafkaCall kcall = null;
		Exception ex = null;
		
		try
		{
			channel = getConsumerCoordinatorChannel(topic, group);
			
			kcall = KafkaCall.newInstance(new String[] { channel.host() + ":" + String.valueOf(channel.port()) });
			
			if(!channel.isConnected())
			{
				channel.connect();
			}
			TopicAndPartition partitionInfo = new TopicAndPartition(topic, partition);

			List<TopicAndPartition> reqInfo = new ArrayList<TopicAndPartition>();
			reqInfo.add(partitionInfo);

			OffsetFetchRequest oreq = new OffsetFetchRequest(group, reqInfo, (short) 1, 0, "offsetRequester");
			
			kcall.setTx(oreq.underlying().sizeInBytes());
			MQueueUtil.kcallStart(kcall, CommonCall.OperationType.FETCH);
			
			channel.send(oreq.underlying());

			OffsetFetchResponse resp = OffsetFetchResponse.readFrom(channel.receive().payload());
			
			// The response is expected to hold an entry for the one requested partition.
			OffsetMetadataAndError ome = resp.offsets().get(partitionInfo);
			
			// Turning the code into an exception makes getConsumedOffset refresh and retry.
			if(ome.error() != ErrorMapping.NoError())
			{
				throw new Exception("Failed to fetch Consumer Offset due to the error - " + ErrorMapping.exceptionNameFor(ome.error()));
			}
			
			offset = ome.offset();
			
			LOGGER.log(Level.FINE, "Offset::" + resp.offsets().get(partitionInfo).offset());	//offset -1 means no commit for the group
			
			if(MQueueUtil.is_NEW_KAFKA_CALL_CLASS)
			{
				kcall.setTopic(topic);
				kcall.setPartition(partition);
				kcall.setOffset(offset);
				if(MQueueUtil.is_GROUP_NAME_PRESENT)
				{
					kcall.setConsumerGroupName(group);
				}
			}
		}
		catch(Exception e)
		{
			ex = e;
			throw e;
		}
		finally 
		{
			MQueueUtil.kcallEnd(kcall, ex);
			closeChannel(channel);
		}

		return offset;
	}

	/**
	 * A cache miss triggers one refresh. If the entry is still missing, the exception counts as a
	 * failed attempt in the retry loops.
	 */
	private static BlockingChannel getConsumerCoordinatorChannel(String topic, String consumerGroup) throws Exception 
	{
		String key = topic + "-" + consumerGroup;
		Broker broker  = consumerGroupCoordinator.get(key);

		if (broker == null)
		{
			refreshGroupCoordinator(topic, consumerGroup);

			broker = consumerGroupCoordinator.get(key);

			if (broker == null) 
			{
				throw new Exception("Exception while getting Coordinator channel");
			}
		}
		BrokerEndPoint brokerEndPoint = broker.getBrokerEndPoint(SecurityProtocol.PLAINTEXT);

		return getBlockingChannel(brokerEndPoint.host(), brokerEndPoint.port());
	}

	/**
	 * Accepts null and swallows disconnect failures, so the finally blocks that call it never
	 * replace the original exception.
	 */
	private static void closeChannel(BlockingChannel channel)
	{
		try
		{
			if(channel != null)
			{
				channel.disconnect();
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while closing channel::" + e.getMessage());
		}
	}
	
	/**
	 * Lag is log size minus committed offset. With a log size of 100 and a committed value of 95,
	 * the lag is 5. A committed value above the log size is clamped to 0.
	 */
	static long getConsumerLag(String topic, int partition, String consumerGroup) throws Exception
	{
		String url = MQConsumerConfig.getInstance().getKafkaURL(topic);

		long consumedOffset = OffsetHandler.getConsumedOffset(topic, consumerGroup, partition);
		
		if(consumedOffset == DEFAULT_CONSUMER_OFFSET)
		{
			//this case will occur usually for newly created topics or groups where offset has never been committed or offset is expired (Offset expires only after 7 days) 
			
			LOGGER.log(Level.INFO, "Commited offset for the group {0} of topic {1}-{2} is {3}. It is possible that the Consumer has not commit for more than 7 days. Hence assuming lag as 0.", 
					new Object [] {consumerGroup, topic, partition, DEFAULT_CONSUMER_OFFSET});
			return 0L;
		}
		// Queried only after a real offset is found, so the no-commit case never contacts the
		// broker for the log size.
		long logSize = MQueueUtil.fetchLogSize(topic, partition, url);
		
		long lag = logSize - consumedOffset;
		
		if(lag < 0)
		{
			LOGGER.log(Level.INFO, "Commited offset {0} for the group {1} of topic {2}-{3} is greater than the number of records present {4}. Hence assuming lag as 0.", 
					new Object [] {consumedOffset, consumerGroup, topic, partition, logSize});
			lag = 0L;
		}
		
		return lag;
	}

}
