package com.ibm.micro.admin.bridge;

/**
 * Interface allows the admin API to further configure a queue definition.
 * 
 * 
 */
public interface QueueDefinition extends DestinationDefinition {
	/**
	 * Sets whether the queue is shared or not.
	 * @param exclusive whether the queue is exclusive to this subscriber.
	 */
	public void setExclusive(boolean exclusive);

	/**
	 * Returns whether the queue is exclusive to this subscriber.
	 */
	public boolean isExclusive();

}
