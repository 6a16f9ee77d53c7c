package com.ibm.micro.admin.bridge;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.InvalidParameterException;

/**
 * An interface that represents a connection to a queue manager using JMS
 * transport.
 * 
 */
public interface MQJMSConnectionDefinition extends TCPConnectionDefinition {

	/**
	 * Default queue name used for the synchronization queue.
	 */
	public static final String DEFAULT_SYNC_Q = "fmb.sync.q";
	
	/**
	 * Default IBM MQ channel name.
	 */
	public static final String DEFAULT_CHANNEL = "SYSTEM.DEF.SVRCONN";
	
	/**
	 * Value to set JMS protocol back to V1.
	 */
	public static final int BROKER_VERSION_1 = 1;
	
	/**
	 * Value to set JMS protocol to V2.
	 */
	public static final int BROKER_VERSION_2 = 2;
	
	/**
	 * Default broker version .
	 */
	public static final int DEFAULT_BROKER_VERSION = BROKER_VERSION_1;
	
	/**
	 * Default dead letter queue
	 */
	public static final String DEFAULT_DEAD_LETTER_QUEUE = "SYSTEM.DEAD.LETTER.QUEUE";
	
	/**
	 * Gets the name of the queue manager which this connection will connect to. 
	 */
	public String getQueueManager() throws AdminException,
			InvalidParameterException;

	/**
	 * Sets the name of the queue manager which this connection will connect to.
	 */
	public void setQueueManager(String qmgr) throws AdminException,
			InvalidParameterException;
	
	/**
	 * Gets the name of the Channel used by this connection. 
	 */
	public String getChannel();

	/**
	 * Sets the name of the Channel used by this connection.
	 */
	public void setChannel(String channel) throws AdminException,
			InvalidParameterException;
	
	/**
	 * Set the name of the queue in the local queue manager using which 
	 * the FMBridge will synchronize state. 
	 */
	public void setSyncQName(String queueName) throws AdminException, InvalidParameterException;

	/**
	 * Get the name of the queue in the local queue manager using which 
	 * the FMBridge will synchronize state. 
	 */
	public String getSyncQName();
	
	/**
	 * Sets the broker version associated with this instance of a JMS connection.
	 */
	public void setBrokerVersion( int version ) throws AdminException;
	

	/**
	 * Get the broker version associated with this instance of a JMS connection.
	 */
	public int getBrokerVersion();
		
	/**
	 * Set the name of the queue in the local queue manager used to quarantine undeliverable messages.
	 */
	public void setDeadLetterQName(String queueName) throws AdminException, InvalidParameterException;

	/**
	 * Get the name of the queue in the local queue manager used to quarantine undeliverable messages.
	 */
	public String getDeadLetterQName();

	
}
