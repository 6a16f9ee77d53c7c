package com.ibm.micro.spi;

/**
 * The failure of a broker component. The cause, when there is one, tells what went wrong.
 */
public class BrokerComponentException extends Exception {
	private static final long serialVersionUID = 200L;

	public BrokerComponentException() {
		super();
	}

	public BrokerComponentException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}

	public BrokerComponentException(String message) {
		super(message);
	}
}
