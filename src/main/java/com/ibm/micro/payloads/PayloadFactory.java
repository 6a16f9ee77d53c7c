package com.ibm.micro.payloads;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.List;

/**
 * Makes payloads, and reads a payload of a given type back from its bytes.
 */
public class PayloadFactory {
	public static MessagePayload createObjectPayload(Serializable object) {
		return new ObjectPayload(object);
	}

	public static MessagePayload createBytesPayload(byte[] bytes) {
		return new BytesPayload(bytes);
	}

	public static MessagePayload createTextPayload(String text) {
		return new TextPayload(text);
	}

	public static MessagePayload createMapPayload(Hashtable map) {
		return new MapPayload(map);
	}

	public static MessagePayload createStreamPayload(List stream) {
		return new StreamPayload(stream);
	}

	public static MessagePayload createEmptyPayload() {
		return new EmptyPayload();
	}

	/**
	 * @param type the payload type the bytes were written as: 0 empty, 2 text (UTF-8), 3 map and
	 * 4 stream (serialized table and list), 5 object, any other plain bytes
	 */
	public static MessagePayload deSerialisePayload(int type, MessagePayloadBuffer buffer) throws MessagePayloadDeSerialisationException {
		byte[] bytes = buffer.payload;
		int offset = buffer.offset;
		if (bytes == null) {
			bytes = new byte[0];
			offset = 0;
		}
		if (type == EmptyPayload.TYPE) {
			return new EmptyPayload();
		}
		if (type == TextPayload.TYPE) {
			try {
				return new TextPayload(new String(bytes, offset, bytes.length - offset, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new MessagePayloadDeSerialisationException(e.getMessage(), e);
			}
		}
		if (type == ObjectPayload.TYPE || type == MapPayload.TYPE || type == StreamPayload.TYPE) {
			try {
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes, offset, bytes.length - offset));
				try {
					Object object = in.readObject();
					if (type == MapPayload.TYPE) {
						return new MapPayload((Hashtable) object);
					}
					if (type == StreamPayload.TYPE) {
						return new StreamPayload((List) object);
					}
					return new ObjectPayload((Serializable) object);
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
