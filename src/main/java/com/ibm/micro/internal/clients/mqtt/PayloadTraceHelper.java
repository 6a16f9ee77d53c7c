package com.ibm.micro.internal.clients.mqtt;

import com.ibm.mqttclient.utils.MqttPayload;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Formats message payloads and header properties for the protocol modules' trace.
 */
public class PayloadTraceHelper {

	/** At most this many payload bytes are traced */
	private static final int MAX_TRACED_BYTES = 64;

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * @return the number of bytes in the payload, 0 for none
	 */
	public static Object getLength(MqttPayload payload) {
		if (payload == null || payload.payload == null) {
			return new Integer(0);
		}
		return new Integer(payload.payload.length - payload.offset);
	}

	/**
	 * @return the payload's first bytes in hexadecimal, followed by "..." when there are more
	 */
	public static String format(MqttPayload payload) {
		if (payload == null || payload.payload == null) {
			return "";
		}
		int length = payload.payload.length - payload.offset;
		int traced = Math.min(length, MAX_TRACED_BYTES);
		StringBuffer buffer = new StringBuffer(traced * 2 + 3);
		for (int i = 0; i < traced; i++) {
			int b = payload.payload[payload.offset + i] & 0xFF;
			buffer.append(HEX[b >>> 4]).append(HEX[b & 0x0F]);
		}
		if (traced < length) {
			buffer.append("...");
		}
		return buffer.toString();
	}

	/**
	 * @return the properties as "{key=value, ...}", or "{}" for none
	 */
	public static String formatHeaderProperties(Hashtable properties) {
		StringBuffer buffer = new StringBuffer("{");
		if (properties != null) {
			Enumeration keys = properties.keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				buffer.append(key).append('=').append(properties.get(key));
				if (keys.hasMoreElements()) {
					buffer.append(", ");
				}
			}
		}
		return buffer.append('}').toString();
	}
}
