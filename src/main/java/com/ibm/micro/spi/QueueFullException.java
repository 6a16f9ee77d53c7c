package com.ibm.micro.spi;

/**
 * The queue holds its maximum depth of messages.
 */
public class QueueFullException extends BrokerComponentException {
	private static final long serialVersionUID = 200L;

	public QueueFullException(String message) {
		super(message);
	}
}
