package com.ibm.micro.payloads;

import java.util.List;

/**
 * A payload of values in order (type 4), which travels as the Java serialized form of its list.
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
		return ObjectPayload.serialize((java.io.Serializable) stream);
	}
}
