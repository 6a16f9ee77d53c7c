package com.ibm.micro.spi;

/**
 * No queue of that name exists.
 */
public class QueueNotFoundException extends BrokerComponentException {
	private static final long serialVersionUID = 200L;

	public QueueNotFoundException(String message) {
		super(message);
	}
}
