package com.ibm.micro.spi;

/**
 * A queue of that name already exists.
 */
public class QueueExistsException extends BrokerComponentException {
	private static final long serialVersionUID = 200L;

	public QueueExistsException(String message) {
		super(message);
	}
}
