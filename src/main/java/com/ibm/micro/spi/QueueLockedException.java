package com.ibm.micro.spi;

/**
 * The queue is being deleted.
 */
public class QueueLockedException extends BrokerComponentException {
	private static final long serialVersionUID = 200L;

	public QueueLockedException(String message) {
		super(message);
	}
}
