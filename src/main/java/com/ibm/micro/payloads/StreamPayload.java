/*
 * Holds a list of values as a type 4 payload written with Java serialization, which PayloadFactory
 * reads back through a class filter.
 */
package com.ibm.micro.payloads;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A payload of a sequence of values (type 4), which travels in Java serialized form.
 */
public class StreamPayload implements MessagePayload {
	private static final long serialVersionUID = 200L;
	public static final int TYPE = 4;

	private List stream;

	public StreamPayload(List stream) {
		this.stream = stream;
	}

	public List getStream() {
		return stream;
	}

	public int getType() {
		return TYPE;
	}

	public MessagePayloadBuffer serialize() throws MessagePayloadException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			// Copying into an ArrayList means the written list is always a java.util.ArrayList,
			// whatever List the payload holds, so the list itself passes the reader's filter.
			out.writeObject(new ArrayList(stream));
			out.close();
			return new MessagePayloadBuffer(bytes.toByteArray(), 0);
		} catch (IOException e) {
			throw new MessagePayloadException(e.getMessage(), e);
		}
	}
}
