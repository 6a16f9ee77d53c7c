package com.ibm.micro.admin;

/**
 * Represents a queue definition which is used to create queue objects
 */
public interface QueueDefinition {
	/**
	 * Set the name of the queue
	 * @param name
	 */
	void setName(String name);
	
	/**
	 * @return String
	 */
	String getName();
	
	/**
	 * Set the default message expiry time inclusive of time in a queue, messages with their own expiry time take preference
	 * @param defaultExpiry expiry time
	 */
	void setMessageExpiryDefault(long defaultExpiry);
	
	/**
	 * Get default queue message expiry in milliseconds
	 * @return default queue expiry time
	 */
	long getMessageExpiryDefault();
	
	/**
	 * Set the maximum size in bytes for a message sent to a queue. Messages exceeding
	 * this size will be rejected.
	 * @param size maximum size in bytes
	 */
	void setMaximumMessageSize(int size);
	
	/**
	 * Get the maximum message size in bytes for a queue.
	 * @return max message size
	 */
	int getMaximumMessageSize();
	
	/**
	 * Sets the maximum depth of a queue. Attempts to send messages will be rejected if
	 * the queue depth is exceeded.
	 * 
	 * @param depth
	 */
	void setMaximumDepth(int depth);
	
	/**
	 * @return the maximum queue depth
	 */
	int getMaximumDepth();
}
