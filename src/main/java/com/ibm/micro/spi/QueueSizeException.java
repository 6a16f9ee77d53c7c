package com.ibm.micro.spi;

/**
 * The message is larger than the queue's maximum message size.
 */
public class QueueSizeException extends BrokerComponentException {
	private static final long serialVersionUID = 200L;

	public QueueSizeException(String message) {
		super(message);
	}
}
