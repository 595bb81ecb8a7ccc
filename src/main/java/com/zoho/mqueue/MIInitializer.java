/*
 * Sets up the instrument monitoring client from instrument-configuration.xml in the user's home,
 * opens TCP clients for request, line and histogram metric holders through one handshake for the
 * given domain, and starts the monitoring client and time-series dispatcher. Any failure is only
 * logged.
 */
package com.zoho.mqueue;

import com.zoho.instrument.Configuration;
import com.zoho.instrument.MetricHolder;
import com.zoho.instrument.MonitoringClient;
import com.zoho.instrument.Stats;
import com.zoho.instrument.TimeSeriesDispatcher;
import com.zoho.instrument.transport.HandShake;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

class MIInitializer {
	private static final Logger LOGGER = Logger.getLogger(MIInitializer.class.getName());
	static void initialize(String domain){
		try{
			LOGGER.log(Level.INFO, "Location::"+System.getProperty("user.home"));
			String filename = System.getProperty("user.home")+"/instrument-configuration.xml";
			LOGGER.log(Level.INFO, "Initializing from file"+filename);
			Configuration.load(filename, true);
			// Uses the same port string that the handshake passes on the next lines.
			System.setProperty("com.zoho.instrument.client.port", "8080"); 
			LOGGER.log(Level.INFO, "MI Domain -"+domain);
			HandShake handShake = new HandShake( domain, "mi", InetAddress.getLocalHost().getHostAddress(), "8080");
			MonitoringClient.initializeTCPClient(handShake, MetricHolder.MetricHolderType.REQUEST);
			MonitoringClient.initializeTCPClient(handShake, MetricHolder.MetricHolderType.LINE);
			MonitoringClient.initializeTCPClient(handShake, MetricHolder.MetricHolderType.HISTOGRAM);
			MonitoringClient.initialize();
			TimeSeriesDispatcher.initialize();
			LOGGER.log(Level.INFO, "MI initialized....");
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occured while initializing MI");
		}
	}
	
	/**
	 * Records the value as a global meter sample stamped with the current time.
	 */
	static void sendForAvg(String key, long value){
		Stats.meter(Stats.Scope.GLOBAL, key, System.currentTimeMillis(), value);
	}
	
	/**
	 * Adds the value to a running counter stamped with the current time.
	 */
	static void sendForTotal(String key,long value){
		Stats.increment(key, System.currentTimeMillis(), value);
	}
}
