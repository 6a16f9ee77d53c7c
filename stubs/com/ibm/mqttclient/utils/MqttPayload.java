/*
 * Stand-in for the outside MQTT client library's payload holder (com.ibm.mqttclient.utils), written
 * from its callers: a byte array and the offset at which the data starts; the data runs to the end
 * of the array.
 */
package com.ibm.mqttclient.utils;

/**
 * Bytes of a frame or message body: <code>payload[offset]</code> up to the end of the array.
 */
public class MqttPayload
{
	/** The bytes; the data starts at offset and runs to the end of the array */
	public byte[] payload;

	/** Index of the first data byte in payload */
	public int offset;

	public MqttPayload(byte[] payload, int offset)
	{
		this.payload = payload;
		this.offset = offset;
	}
}
