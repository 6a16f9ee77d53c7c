package com.ibm.micro.spi;

/**
 * The caller may not use the queue it named.
 */
public class IllegalQueueAccessException extends BrokerComponentException {
	private static final long serialVersionUID = 200L;

	public IllegalQueueAccessException(String message) {
		super(message);
	}
}
