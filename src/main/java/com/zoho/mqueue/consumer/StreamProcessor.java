package com.zoho.mqueue.consumer;

import com.zoho.conf.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ParamVO;
import com.zoho.instrument.Request;
import com.zoho.instrument.TimeSeries;
import com.zoho.instrument.common.CommonCall;
import com.zoho.instrument.common.KafkaCall;
import com.zoho.mqueue.MQueueUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import kafka.consumer.ConsumerIterator;
import kafka.consumer.KafkaStream;
import kafka.message.MessageAndMetadata;

import org.apache.kafka.common.record.Record;

/**
 * <p> Class responsible to call processMessage of the consumer's listener for each record read from the stream </p>
 * <p> If Consumer is not closed manually this class will continuously poll for the new messages</p> 
 */
class StreamProcessor<K,V> implements Runnable
{
	MessageConsumer<K, V> receiver = null;

	private static final Logger LOGGER = Logger.getLogger(StreamProcessor.class.getName());

	private final int streamId;

	private final ConsumerIterator<byte[], byte[]> it;

	/**
	 * Read once at construction; later changes to the receiver's setting do not affect this
	 * stream.
	 */
	private final boolean autoCommitEnabled;
	
	/**
	 * Kept per stream and re-read from configuration for each record, so the flag can change
	 * between records but not within one.
	 */
	private boolean isConsumerInstrumentationEnabled = false;

	StreamProcessor(KafkaStream<byte[], byte[]> stream, int streamId, MessageConsumer<K, V> receiver)
	{
		this.it = stream.iterator();
		this.receiver = receiver;
		this.streamId = streamId;
		this.autoCommitEnabled = receiver.getAutoCommitConf();
	}
	
	@Override
	public void run() 
	{		
		try 
		{		
			String[] broker = receiver.getConsumerHosts();
			
			LOGGER.log(Level.INFO, "Inside run, stream Id: {0}, group: {1}, topic: {2}", new Object[]{streamId, receiver.getConsumerGroup(), receiver.getTopic()}); //No I18N
		    
		    it.clearCurrentChunk();

			while (it.hasNext()) 
			{
				// With auto-commit off, interruption is checked before taking the next record;
				// with it on, only after processing.
				if(!autoCommitEnabled && Thread.currentThread().isInterrupted()) //Need to check what happens when consumer thread stops
				{
					LOGGER.log(Level.SEVERE, "Consumer thread was interrupted."); //No I18N
					return;
				}
				Request req = null;
			    
			    isConsumerInstrumentationEnabled = Configuration.getBoolean("mqueue.consumer.instrumentation.enabled", "false");   //No I18N
			    
			    if(isConsumerInstrumentationEnabled)
			    {
			    	InstrumentManager.startInstrumentation();
			    	req = InstrumentManager.getCurrentRequest();
			    }
			    
			    KafkaCall kcall = KafkaCall.newInstance(broker);
			    
			    Exception ex = null;
			    
			    // Runs before the READ call starts.
			    receiver.checkAndBlockConsumer();
			    
			    try
				{
			    	MQueueUtil.kcallStart(kcall, CommonCall.OperationType.READ);
			    
					// peek, not next: the record stays at the head until the listener has run and
					// isMoveNext() is true. Otherwise the same record is delivered again on the
					// next pass.
					MessageAndMetadata<byte[],byte[]> message = it.peek();

					kcall.setRx(Record.recordSize(message.key(), message.message()));

					LOGGER.fine("Record size " + kcall.getRx());

					ConsumerRecord<K, V> record = new ConsumerRecord<K, V>(message, receiver, it);
					
					if(req != null)
					{
						req.setURL(receiver.getConsumerGroup() + "-" + receiver.getTopic() + "-" + record.getPartition());
	    			
						if(MQueueUtil.is_DEV_VIEW_AVAILABLE)
						{
							req.setRequestType(MQueueUtil.mqCONSUMER_REQUEST_VALUE);
						}
					}
					if (MQueueUtil.is_NEW_KAFKA_CALL_CLASS) 
					{
						kcall.setMessageSize((long) Record.recordSize(message.key(), message.message()));
						kcall.setTopic(receiver.getTopic());
						kcall.setPartition(record.getPartition());

						// A null key or value counts as 0 bytes.
						int keySize = (message.key() == null) ? 0 : message.key().length;

						kcall.setKeySize((long) keySize);

						int valueSize = (message.message() == null) ? 0 : message.message().length;

						kcall.setValueSize((long) valueSize);

						kcall.setOffset(record.getOffset());
						
						if(MQueueUtil.is_GROUP_NAME_PRESENT)
						{
							kcall.setConsumerGroupName(receiver.getConsumerGroup());
						}
					}
					
					//record the consumer offset against consumer group name
					TimeSeries.max(new ParamVO("MQueue", receiver.getTopic() + "$#" + record.getPartition(), "Consumer", receiver.getConsumerGroup(), System.currentTimeMillis(), record.getOffset(), ParamVO.Scope.SERVICE));		//No I18N
					
					// Ends the READ call before the listener runs, so listener time is not part of
					// it; ex is always null here.
					MQueueUtil.kcallEnd(kcall, ex);
					kcall = null;
					
					// A listener exception is rethrown below and caught in the outer handler,
					// which ends this stream's loop.
					receiver.getListener().processMessage(record);
					
					//  advance the iterator past the processed record
					if(record.isMoveNext())
					{
						it.next();
					}
					
					if(req != null)
			    	{
			    		req.complete();
			    	}
					
					if(Thread.currentThread().isInterrupted()) //Need to check what happens when consumer thread stops
					{
						LOGGER.log(Level.SEVERE, "Consumer thread was interrupted."); //No I18N
						return;
					}
					
					LOGGER.log(Level.FINE, "Processed::" + record.getOffset() + " ,Group:" + receiver.getConsumerGroup() + "Partition: " + record.getPartition()); //No I18N
				}
			    catch(Exception e)
			    {
			    	ex = e;
			    	// Ends the READ call where the failure came before it was ended above.
			    	MQueueUtil.kcallEnd(kcall, ex);
			    	
			    	if(req != null)
			    	{
			    		req.complete(e);
			    	}
			    	throw e;
			    }
			    finally
			    {
			    	if(isConsumerInstrumentationEnabled)		//condition depends only configuration and the instrumentation has been started only if isConsumerInstrumentationEnabled is true
			    	{
			    		InstrumentManager.finishInstrumentation();
			    	}
			    }
			}
		}
		catch(InterruptedException e)
		{
			// Restores the interrupt flag cleared by the exception so the owning thread can still
			// see it.
			Thread.currentThread().interrupt(); //Need to check what happens when consumer thread stops
			LOGGER.log(Level.INFO, "run() has been interrupted...");
		}
		catch(Exception e)
		{
			// Exceptions are logged and end the thread quietly; Errors and other Throwables are
			// logged and rethrown.
			LOGGER.log(Level.SEVERE, "Exception occurred while message processing", e);
		} 
		catch (Throwable t) {

			LOGGER.log(Level.SEVERE, "Consumer thread execution stopped for {0} due to {1}", new Object[]{this.receiver.getTopic(), t.toString()});
			throw t;
		}
	}

}
