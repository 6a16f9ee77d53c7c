package com.ibm.micro.spi;

/**
 * The queue handle is closed or does not belong to the queue.
 */
public class QueueInvalidHandleException extends BrokerComponentException {
	private static final long serialVersionUID = 200L;

	public QueueInvalidHandleException(String message) {
		super(message);
	}
}
