package com.ibm.micro.payloads;

/**
 * The payload of a message in one of its typed forms (bytes, object, ...), which is turned into
 * bytes to travel and back again by the PayloadFactory.
 */
public interface MessagePayload extends java.io.Serializable {
	/** @return the payload type: 0 none, 1 bytes, 2 text, 3 map, 4 stream, 5 object */
	public int getType();

	public MessagePayloadBuffer serialize() throws MessagePayloadException;
}
