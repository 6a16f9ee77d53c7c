/*
 * Wraps a serializable object as a type 5 payload; serialize writes it with Java serialization
 * through the static helper, and PayloadFactory reads it back with an ObjectInputStream.
 */
package com.ibm.micro.payloads;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A payload holding a serializable object (type 5), which travels in Java serialized form.
 */
public class ObjectPayload implements MessagePayload {
	private static final long serialVersionUID = 200L;
	public static final int TYPE = 5;

	private Serializable object;

	public ObjectPayload(Serializable object) {
		this.object = object;
	}

	public Serializable getObject() {
		return object;
	}

	public int getType() {
		return TYPE;
	}

	public MessagePayloadBuffer serialize() throws MessagePayloadException {
		return serialize(object);
	}

	/**
	 * @return the Java serialized form of the object
	 */
	static MessagePayloadBuffer serialize(Serializable object) throws MessagePayloadException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			// A null object is written as a null reference, which reads back as a payload holding
			// null.
			out.writeObject(object);
			// Closing flushes the stream's buffered block data; without it toByteArray could miss
			// the tail of the object.
			out.close();
			return new MessagePayloadBuffer(bytes.toByteArray(), 0);
		} catch (IOException e) {
			throw new MessagePayloadException(e.getMessage(), e);
		}
	}
}
