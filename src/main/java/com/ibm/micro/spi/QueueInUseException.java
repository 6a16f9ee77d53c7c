package com.ibm.micro.spi;

/**
 * The queue is open, or opened exclusively, by another user.
 */
public class QueueInUseException extends BrokerComponentException {
	private static final long serialVersionUID = 200L;

	public QueueInUseException(String message) {
		super(message);
	}
}
