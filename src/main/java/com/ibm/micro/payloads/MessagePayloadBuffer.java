package com.ibm.micro.payloads;

/**
 * The bytes of a serialized payload: the array and the offset the payload starts at.
 */
public class MessagePayloadBuffer {
	public byte[] payload;
	public int offset;

	public MessagePayloadBuffer(byte[] payload, int offset) {
		this.payload = payload;
		this.offset = offset;
	}
}
