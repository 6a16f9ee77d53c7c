package com.ibm.micro.spi;

/**
 * The options do not allow the operation asked for.
 */
public class QueueOptionsException extends BrokerComponentException {
	private static final long serialVersionUID = 200L;

	public QueueOptionsException(String message) {
		super(message);
	}
}
