package com.ibm.micro.admin;

import java.util.Date;

/**
 * Represents a queue, used to obtain attributes of an existing queue
 */
public interface Queue {
	/**
	 * Queue is static and managed by system administrator
	 */
	public static final int QUEUE_LIFECYCLE_STATIC = 0;
    /**
     * Queue is dynamic and managed by an application
     */
	public static final int QUEUE_LIFECYCLE_DYNAMIC = 1;
    /**
     * Queue is temporary and managed by an application descoped to the connection to
     * the application
     */
	public static final int QUEUE_LIFECYCLE_TEMPORARY = 2;

	/**
	 * @return String
	 */
	String getName();
	
	/**
	 * @return QUEUE_LIFECYCLE_STATIC, QUEUE_LIFECYCLE_DYNAMIC or QUEUE_LIFECYCLE_TEMPORARY
	 */
	int getLifecycle();
	
	/**
	 * @return long defaultMessageExpiry
	 */
	long getMessageExpiryDefault();
	
	/**
	 * Clear the queue
	 * @throws BrokerNotConnectedException If the broker is not running
	 * @throws AdminException Any other exception
	 */
	void clear()
		throws BrokerNotConnectedException, AdminException;

	/**
	 * Delete the queue
	 * @param discard indicate if messages should be discarded
	 * @throws BrokerNotConnectedException
	 * @throws AdminException
	 */
	void delete(boolean discard)
		throws BrokerNotConnectedException, AdminException;
	
	/**
	 * @return int consumerCount
	 * @throws BrokerNotConnectedException If the broker is not running
	 */
	int getConsumerCount()
		throws BrokerNotConnectedException, AdminException;
	
	/**
	 * @return Date creationTime
	 * @throws BrokerNotConnectedException If the broker is not running
	 * @throws AdminException Any other exception
	 */
	Date getCreationDateTime()
		throws BrokerNotConnectedException, AdminException;
		
	/**
	 * @return int currentDepth
	 * @throws BrokerNotConnectedException If the broker is not running
	 * @throws AdminException Any other exception
	 */
	int getCurrentDepth()
		throws BrokerNotConnectedException, AdminException;
	
	/**
	 * @return Maximum queue depth
	 * @throws BrokerNotConnectedException If the broker is not running
	 * @throws AdminException Any other exception
	 */
	int getMaximumDepth()
		throws BrokerNotConnectedException, AdminException;
		
	/**
	 * @return Maximum message size
	 * @throws BrokerNotConnectedException If the broker is not running
	 * @throws AdminException Any other exception
	 */
	int getMaximumMessageSize()
		throws BrokerNotConnectedException, AdminException;
	
	/**
	 * @return Expiry time remaining 
	 * @throws BrokerNotConnectedException If the broker is not running
	 * @throws AdminException Any other exception
	 */
	long getExpiryTimeRemaining()
		throws BrokerNotConnectedException, AdminException;
	
}
