package com.ibm.micro.spi;

/**
 * A message sent to one client's queue rather than published on a topic.
 */
public interface QueuedMessage extends Publication {
	/** @return the id of the client the message is for */
	public String getDestination();
}
