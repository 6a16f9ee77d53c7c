/*
 * Creates each payload type and rebuilds one from bytes by its type code: text is decoded from
 * UTF-8, a map from a typed attribute table, stream and object from Java serialized form, and
 * anything else is copied as plain bytes. Any error while decoding is wrapped in one exception.
 */
package com.ibm.micro.payloads;

import com.ibm.mqttv4.encoding.internal.MQTTTypedAttributeEncoder;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Serializable;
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
	 * @see #deSerialisePayload(int, MessagePayloadBuffer)
	 */
	public static MessagePayload deserializePayload(int type, byte[] bytes) throws MessagePayloadDeSerialisationException {
		return deSerialisePayload(type, new MessagePayloadBuffer(bytes, 0));
	}

	/**
	 * @param type the payload type the bytes were written as: 0 none, 2 text, 3 map, 4 stream,
	 * 5 object, any other plain bytes
	 */
	public static MessagePayload deSerialisePayload(int type, MessagePayloadBuffer buffer) throws MessagePayloadDeSerialisationException {
		byte[] bytes = buffer.payload;
		int offset = buffer.offset;
		// A null array is treated as empty: type 0, text and plain bytes still succeed, while the
		// other types decode from zero bytes.
		if (bytes == null) {
			bytes = new byte[0];
			offset = 0;
		}
		try {
			switch (type) {
			case EmptyPayload.TYPE:
				return new EmptyPayload();
			case TextPayload.TYPE:
				// Reads from the offset to the end of the array; for example, length 10 and offset
				// 4 decode the last 6 bytes.
				return new TextPayload(new String(bytes, offset, bytes.length - offset, "UTF-8"));
			case MapPayload.TYPE:
				return new MapPayload(MQTTTypedAttributeEncoder.convertFromTypedAttributeValues(MQTTTypedAttributeEncoder.decodeAttributes(
						new DataInputStream(new ByteArrayInputStream(bytes, offset, bytes.length - offset)))));
			case StreamPayload.TYPE:
			case ObjectPayload.TYPE:
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes, offset, bytes.length - offset));
				// Only streams get the filter: it admits java.lang and java.util classes and byte
				// arrays and rejects the rest, which fails readObject and is wrapped below.
				if (type == StreamPayload.TYPE) {
					// A stream holds only a list of primitives, strings and byte arrays
					in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;[B;!*"));
				}
				try {
					Object object = in.readObject();
					// A result of the wrong class fails the List or Serializable cast, which is
					// wrapped as well.
					return (type == StreamPayload.TYPE) ? (MessagePayload) new StreamPayload((List) object) : new ObjectPayload((Serializable) object);
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
			throw new MessagePayloadDeSerialisationException(e.getMessage(), e);
		}
		// Type 1 and every unknown type leave the switch and reach here; the copy drops the bytes
		// before the offset and detaches the payload from the caller's array.
		byte[] copy = new byte[bytes.length - offset];
		System.arraycopy(bytes, offset, copy, 0, copy.length);
		return new BytesPayload(copy);
	}
}
