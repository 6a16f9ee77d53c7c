package com.ibm.micro.internal.clients.persistence;

import java.io.Serializable;

/**
 * The bytes of a stored message's payload: the array and the offset the payload starts at.
 */
public class ManagedPayload implements Serializable {
	private static final long serialVersionUID = 200L;

	public byte[] payload;
	public int offset;

	public ManagedPayload(byte[] payload, int offset) {
		this.payload = payload;
		this.offset = offset;
	}
}
