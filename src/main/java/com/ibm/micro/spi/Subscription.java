package com.ibm.micro.spi;

import com.ibm.micro.internal.interfaces.QueueHandle;

/**
 * A client's subscription to a topic (which may hold wildcards), with an optional selector.
 * Publications that match are put on the subscription's queue.
 */
public interface Subscription extends Message {
	public String getTopic();

	public String getSelector();

	public String getContext();

	public boolean isDurable();

	public boolean isNoLocal();

	/** @return the name of the queue matching publications are put on */
	public String getQueueName();

	public QueueHandle getQueueHandle();

	public void setQueueHandle(QueueHandle queueHandle);
}
