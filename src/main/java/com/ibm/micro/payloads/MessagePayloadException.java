package com.ibm.micro.payloads;

/**
 * A payload could not be turned into bytes or back.
 */
public class MessagePayloadException extends Exception {
	private static final long serialVersionUID = 200L;

	public MessagePayloadException(String message, Throwable cause) {
		super(message, cause);
	}
}
