package com.ibm.micro.internal.bridge;

/**
 * Thrown when a transformation discards a message (returns null).
 */
public class NullMessageException extends Exception {

	private static final long serialVersionUID = 1L;

	public NullMessageException() {
		super();
	}
}
