package com.ibm.micro.spi;

/**
 * Told when a message becomes available on a queue it listens to.
 */
public interface QueueListener {
	public void messageAvailable(String queueName);
}
