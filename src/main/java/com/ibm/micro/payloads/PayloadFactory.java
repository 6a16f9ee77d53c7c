package com.ibm.micro.payloads;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Makes payloads, and reads a payload of a given type back from its bytes.
 */
public class PayloadFactory {
	public static MessagePayload createObjectPayload(Serializable object) {
		return new ObjectPayload(object);
	}

	/**
	 * @param type the payload type the bytes were written as: 5 object, any other plain bytes
	 */
	public static MessagePayload deSerialisePayload(int type, MessagePayloadBuffer buffer) throws MessagePayloadDeSerialisationException {
		byte[] bytes = buffer.payload;
		int offset = buffer.offset;
		if (bytes == null) {
			bytes = new byte[0];
			offset = 0;
		}
		if (type == ObjectPayload.TYPE) {
			try {
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes, offset, bytes.length - offset));
				try {
					return new ObjectPayload((Serializable) in.readObject());
				} finally {
					in.close();
				}
			} catch (Exception e) {
				throw new MessagePayloadDeSerialisationException(e.getMessage(), e);
			}
		}
		byte[] copy = new byte[bytes.length - offset];
		System.arraycopy(bytes, offset, copy, 0, copy.length);
		return new BytesPayload(copy);
	}
}
