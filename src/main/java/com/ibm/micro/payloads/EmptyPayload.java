/*
 * A type 0 payload that has no content.
 */
package com.ibm.micro.payloads;

/**
 * A payload with no body (type 0).
 */
public class EmptyPayload implements MessagePayload {
	private static final long serialVersionUID = 200L;
	public static final int TYPE = 0;

	public int getType() {
		return TYPE;
	}

	public MessagePayloadBuffer serialize() {
		// Serializes to a fresh zero-length array at offset 0.
		return new MessagePayloadBuffer(new byte[0], 0);
	}
}
