/*
 * Stand-in for com.ibm.mqttv3.internal.MQTTMessage, part of an outside MQTT 3.1 wire codec that cannot be
 * had, written from the broker's MQTT 3.1 send module: the base of the MQTT 3.1 ("MQIsdp", version 3) flows the broker sends, with the fixed header's encoding and decoding.
 */
package com.ibm.mqttv3.internal;

import com.ibm.mqttclient.utils.MqttPayload;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * An MQTT 3.1 flow. On the wire: a fixed-header byte (message type in the top four bits, then the
 * DUP flag, two QoS bits and the RETAIN flag), the remaining length (seven bits a byte, low group
 * first, top bit set while more follow), the variable header and the payload. getHeader() is
 * everything before the payload; for a flow rebuilt from stored bytes, those bytes.
 */
public abstract class MQTTMessage {

	/** The names of the message types, by number */
	public static final String[] MSG_TYPES = {
		"RESERVED", "CONNECT", "CONNACK", "PUBLISH", "PUBACK", "PUBREC", "PUBREL", "PUBCOMP",
		"SUBSCRIBE", "SUBACK", "UNSUBSCRIBE", "UNSUBACK", "PINGREQ", "PINGRESP", "DISCONNECT", "RESERVED"};

	protected byte msgType;
	protected int msgId = 0;
	protected boolean duplicate = false;
	protected int qos = 0;
	protected boolean retained = false;
	protected MqttPayload payload = null;

	/** While decoding: the frame, where decoding has got to and where the frame ends */
	protected byte[] frame = null;
	protected int frameStart;
	protected int pos;
	protected int frameEnd;

	/**
	 * A flow to be sent.
	 */
	protected MQTTMessage(byte msgType, int qos) {
		this.msgType = msgType;
		this.qos = qos;
	}

	/**
	 * Decodes the fixed header of the frame that starts at the buffer's offset.
	 * @throws MQTTException the frame is cut short or its length is bad
	 */
	protected MQTTMessage(MqttPayload buffer) throws MQTTException {
		frame = buffer.payload;
		frameStart = buffer.offset;
		pos = buffer.offset;
		if (pos + 2 > frame.length)
			throw badFrame();
		int first = frame[pos++] & 0xFF;
		msgType = (byte) ((first >>> 4) & 0x0F);
		duplicate = (first & 0x08) != 0;
		qos = (first >>> 1) & 0x03;
		retained = (first & 0x01) != 0;
		int remaining = 0;
		int multiplier = 1;
		int lengthBytes = 0;
		int b;
		do {
			if (pos >= frame.length || lengthBytes == 4)
				throw badFrame();
			b = frame[pos++] & 0xFF;
			lengthBytes++;
			remaining += (b & 0x7F) * multiplier;
			multiplier *= 128;
		} while ((b & 0x80) != 0);
		frameEnd = pos + remaining;
		if (frameEnd > frame.length)
			throw badFrame();
	}

	public byte getMsgType() {
		return msgType;
	}

	/**
	 * @return the message id, or 0 for a flow that carries none
	 */
	public int getMsgId() {
		return msgId;
	}

	public int getQoS() {
		return qos;
	}

	/**
	 * Marks the flow as one sent before.
	 */
	public void setDuplicate() {
		duplicate = true;
	}

	/**
	 * @return the fixed and variable header
	 * @throws MQTTException the header cannot be encoded
	 */
	public byte[] getHeader() throws MQTTException {
		if (frame != null) {
			// a flow rebuilt from its stored bytes is sent as it was stored
			byte[] stored = new byte[frameEnd - frameStart];
			System.arraycopy(frame, frameStart, stored, 0, stored.length);
			return stored;
		}
		byte[] variable = encodeVariableHeader();
		int payloadLength = (payload == null) ? 0 : payload.payload.length - payload.offset;
		int remaining = variable.length + payloadLength;
		ByteArrayOutputStream out = new ByteArrayOutputStream(5 + variable.length);
		int first = (msgType << 4) | (duplicate ? 0x08 : 0) | ((qos & 0x03) << 1) | (retained ? 0x01 : 0);
		out.write(first);
		do {
			int digit = remaining % 128;
			remaining = remaining / 128;
			if (remaining > 0)
				digit |= 0x80;
			out.write(digit);
		} while (remaining > 0);
		out.write(variable, 0, variable.length);
		return out.toByteArray();
	}

	/**
	 * @return the flow's payload, or null when it has none
	 */
	public MqttPayload getPayload() {
		return payload;
	}

	/**
	 * @return the variable header; by default the message id
	 */
	protected byte[] encodeVariableHeader() throws MQTTException {
		return new byte[] {(byte) (msgId >>> 8), (byte) msgId};
	}

	protected int decodeShort() throws MQTTException {
		if (pos + 2 > frameEnd)
			throw badFrame();
		int value = ((frame[pos] & 0xFF) << 8) | (frame[pos + 1] & 0xFF);
		pos += 2;
		return value;
	}

	/**
	 * Writes a string as a two-byte length and its UTF-8 bytes.
	 */
	protected static void encodeUTF(ByteArrayOutputStream out, String s) throws MQTTException {
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException uee) {
			throw new MQTTException(0, null, uee);
		}
		if (bytes.length > 0xFFFF)
			throw new MQTTException(0, new Object[] {null, s});
		out.write((bytes.length >>> 8) & 0xFF);
		out.write(bytes.length & 0xFF);
		out.write(bytes, 0, bytes.length);
	}

	private MQTTException badFrame() {
		return new MQTTException(0, new Object[] {null, MSG_TYPES[msgType & 0x0F]});
	}
}
