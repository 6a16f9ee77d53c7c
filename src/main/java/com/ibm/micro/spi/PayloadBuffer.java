package com.ibm.micro.spi;

import com.ibm.micro.internal.clients.persistence.ManagedPayload;

/**
 * The bytes of a message payload: the array and the offset the payload starts at.
 */
public class PayloadBuffer extends ManagedPayload {
	private static final long serialVersionUID = 200L;

	public PayloadBuffer(byte[] payload, int offset) {
		super(payload, offset);
	}
}
