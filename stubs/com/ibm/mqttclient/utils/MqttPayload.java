/*
 * Stand-in for com.ibm.mqttclient.utils.MqttPayload, part of an outside MQTT client library that
 * cannot be had: a byte buffer whose content starts at an offset.
 */
package com.ibm.mqttclient.utils;

/**
 * Message bytes: the content is payload[offset] to the end of payload.
 */
public class MqttPayload {

	/** The buffer */
	public byte[] payload;

	/** Where the content starts in the buffer */
	public int offset;

	/**
	 * @param payload the buffer
	 * @param offset where the content starts in it
	 */
	public MqttPayload(byte[] payload, int offset) {
		this.payload = payload;
		this.offset = offset;
	}

	/**
	 * @return a copy of the content, from the offset to the end of the buffer
	 */
	public byte[] getTrimmedBuffer() {
		byte[] trimmed = new byte[payload.length - offset];
		System.arraycopy(payload, offset, trimmed, 0, trimmed.length);
		return trimmed;
	}
}
