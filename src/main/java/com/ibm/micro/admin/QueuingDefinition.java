package com.ibm.micro.admin;

/**
 * Encapsulates queuing configuration for WebSphere MQ MicroBroker
 */
public interface QueuingDefinition {
	/**
	 * Returns <code>true</code> if dynamic queue expiry is enabled.
	 * 
	 * @return <code>true</code> if queue expiry is enabled.
	 */
	boolean isQueueExpiryEnabled();
	
		
	/**
	 * Set the queue expiry enabled flag
	 * @param queueExpiryEnabled default flag value
	 */
	void setQueueExpiryEnabled(boolean queueExpiryEnabled);
	
	/**
	 * @return dynamic queue expiry time in milliseconds
	 */
	long getDynamicQueueExpiryDefault();
	
	/**
	 * Set default queue expiry value in milliseconds, -1 indicates never expires
	 * @param defaultExpiry value to set in milliseconds
	 */
	void setDynamicQueueExpiryDefault(long defaultExpiry);
	
	
	/**
	 * Set dynamic queue enabled flag
	 * @param dynamicQueuesEnabled default flag value
	 */
	void setDynamicQueueCreationEnabled(boolean dynamicQueuesEnabled);
	
	/**
	 * @return <code>true</code> if dynamic queues are enabled
	 */
	boolean isDynamicQueueCreationEnabled();
	
	/**
	 * @param defaultMaximumQueueDepth
	 */
	void setMaximumDepthDefault(int defaultMaximumQueueDepth);
	
	/**
	 * @return maximum queue depth default
	 */
	int getMaximumDepthDefault();
}
