/*
 * Wraps a byte array as a type 1 payload.
 */
package com.ibm.micro.payloads;


/**
 * A payload of plain bytes (type 1).
 */
public class BytesPayload implements MessagePayload {
	private static final long serialVersionUID = 200L;
	public static final int TYPE = 1;

	private byte[] bytes;

	public BytesPayload(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public int getType() {
		return TYPE;
	}

	public MessagePayloadBuffer serialize() {
		// Returns the held array itself at offset 0, not a copy, so later changes to it reach the
		// sent bytes.
		return new MessagePayloadBuffer(bytes, 0);
	}
}
