/*
 * Stand-in for com.ibm.mqttcore.internal.MQTTMessage, part of an outside MQTT 3.1 wire codec that
 * cannot be had, written from the broker's MQTT 3.1 receive module: the base of the MQTT 3.1
 * ("MQIsdp", version 3) flows, with the fixed header's decoding and encoding.
 */
package com.ibm.mqttcore.internal;

import com.ibm.mqttclient.utils.MqttPayload;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * An MQTT 3.1 flow. On the wire: a fixed-header byte (message type in the top four bits, then the
 * DUP flag, two QoS bits and the RETAIN flag), the remaining length (seven bits a byte, low group
 * first, top bit set while more follow), the variable header and the payload.
 * <p>
 * A flow decoded from a frame gives back that frame's bytes: getHeader() is everything before the
 * payload and getPayload() the payload. A flow built to be sent encodes its header from its fields.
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

	/** The frame a decoded flow came from, else null */
	protected byte[] frame = null;
	/** Where the frame starts in its array */
	protected int frameStart;
	/** Where the variable header starts */
	protected int headerEnd;
	/** Where the frame ends (exclusive) */
	protected int frameEnd;
	/** Where the payload of a decoded frame starts, or -1 when it has none */
	protected int payloadStart = -1;
	/** Where decoding has got to */
	protected int pos;

	/**
	 * A flow to be sent.
	 */
	protected MQTTMessage(byte msgType) {
		this.msgType = msgType;
	}

	/**
	 * Decodes the fixed header of the frame that starts at the buffer's offset.
	 * @throws MQTTException the frame is cut short or its length is bad
	 */
	protected MQTTMessage(MqttPayload buffer) throws MQTTException {
		frame = buffer.payload;
		frameStart = buffer.offset;
		if (frameStart + 2 > frame.length)
			throw badFrame();
		int first = frame[frameStart] & 0xFF;
		msgType = (byte) ((first >>> 4) & 0x0F);
		duplicate = (first & 0x08) != 0;
		qos = (first >>> 1) & 0x03;
		retained = (first & 0x01) != 0;
		int remaining = 0;
		int multiplier = 1;
		pos = frameStart + 1;
		int b;
		do {
			if (pos >= frame.length || pos - frameStart > 4)
				throw badFrame();
			b = frame[pos++] & 0xFF;
			remaining += (b & 0x7F) * multiplier;
			multiplier *= 128;
		} while ((b & 0x80) != 0);
		headerEnd = pos;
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

	public boolean isDuplicate() {
		return duplicate;
	}

	/**
	 * @return the flow's bytes before its payload: fixed and variable header
	 * @throws MQTTException the header cannot be encoded
	 */
	public byte[] getHeader() throws MQTTException {
		if (frame != null) {
			int headerLength = ((payloadStart >= 0) ? payloadStart : frameEnd) - frameStart;
			byte[] header = new byte[headerLength];
			System.arraycopy(frame, frameStart, header, 0, header.length);
			return header;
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
	 * @return the variable header of a flow to be sent; none by default
	 */
	protected byte[] encodeVariableHeader() throws MQTTException {
		return new byte[0];
	}

	/**
	 * @return the payload of a decoded frame from the present position: the frame's own array
	 * when the frame runs to its end, else a copy
	 */
	protected MqttPayload remainingPayload() {
		payloadStart = pos;
		if (frameEnd == frame.length)
			return new MqttPayload(frame, pos);
		byte[] copy = new byte[frameEnd - pos];
		System.arraycopy(frame, pos, copy, 0, copy.length);
		return new MqttPayload(copy, 0);
	}

	protected boolean moreToDecode() {
		return pos < frameEnd;
	}

	protected int decodeByte() throws MQTTException {
		if (pos >= frameEnd)
			throw badFrame();
		return frame[pos++] & 0xFF;
	}

	protected int decodeShort() throws MQTTException {
		int msb = decodeByte();
		return (msb << 8) | decodeByte();
	}

	/**
	 * @return the next length-prefixed bytes
	 */
	protected byte[] decodeBytes() throws MQTTException {
		int length = decodeShort();
		if (pos + length > frameEnd)
			throw badFrame();
		byte[] bytes = new byte[length];
		System.arraycopy(frame, pos, bytes, 0, length);
		pos += length;
		return bytes;
	}

	/**
	 * @return the next length-prefixed UTF-8 string
	 */
	protected String decodeUTF() throws MQTTException {
		try {
			return new String(decodeBytes(), "UTF-8");
		} catch (UnsupportedEncodingException uee) {
			throw new MQTTException(0, null, uee);
		}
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
			throw new MQTTException(0, new Object[] {s});
		encodeShort(out, bytes.length);
		out.write(bytes, 0, bytes.length);
	}

	protected static void encodeShort(ByteArrayOutputStream out, int value) {
		out.write((value >>> 8) & 0xFF);
		out.write(value & 0xFF);
	}

	private MQTTException badFrame() {
		return new MQTTException(0, new Object[] {null, MSG_TYPES[msgType & 0x0F]});
	}
}
