package com.ibm.micro.payloads;

/**
 * The bytes of a payload could not be read back as a payload of the type named.
 */
public class MessagePayloadDeSerialisationException extends MessagePayloadException {
	private static final long serialVersionUID = 200L;

	public MessagePayloadDeSerialisationException(String message, Throwable cause) {
		super(message, cause);
	}
}
