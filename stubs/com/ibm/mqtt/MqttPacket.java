/*
 * Stand-in for the MQTT v3 client library's packet base class (com.ibm.mqtt), written from the
 * older broker's callers: the fixed header of an MQTT 3 ("MQIsdp") packet and its encoding.
 */
package com.ibm.mqtt;

import java.io.ByteArrayOutputStream;

/**
 * An MQTT 3 packet. Decoded packets read the flags of the fixed header from the first byte;
 * encoded packets give their variable header through <code>getVariableHeader</code>, and
 * <code>toBytes</code> puts the fixed header in front of it. The payload is not part of
 * <code>toBytes</code>, but the remaining length counts it, since the caller writes it after.
 */
public abstract class MqttPacket {

	private short msgType;
	private int msgId = 0;
	private int qos = 0;
	private boolean dup = false;
	private boolean retain = false;
	private byte[] payload = null;

	protected MqttPacket() {
	}

	/**
	 * Reads the type and flags from the first byte of the fixed header.
	 */
	protected MqttPacket(byte[] data) {
		msgType = (short) ((data[0] >>> 4) & 0x0f);
		dup = ((data[0] >>> 3) & 0x01) != 0;
		qos = (data[0] >>> 1) & 0x03;
		retain = (data[0] & 0x01) != 0;
	}

	protected void setMsgType(short type) {
		msgType = type;
	}

	public short getMsgType() {
		return msgType;
	}

	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(int id) {
		msgId = id;
	}

	public int getQos() {
		return qos;
	}

	public void setQos(int q) {
		qos = q;
	}

	public boolean isDup() {
		return dup;
	}

	public void setDup(boolean d) {
		dup = d;
	}

	public boolean isRetain() {
		return retain;
	}

	public void setRetain(boolean r) {
		retain = r;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] p) {
		payload = p;
	}

	/**
	 * @return the variable header of this packet; none by default
	 */
	protected byte[] getVariableHeader() {
		return new byte[0];
	}

	/**
	 * @return the fixed header followed by the variable header
	 */
	public byte[] toBytes() {
		byte[] varHeader = getVariableHeader();
		int remaining = varHeader.length + (payload == null ? 0 : payload.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream(varHeader.length + 5);
		out.write((msgType << 4) | (dup ? 0x08 : 0) | ((qos & 0x03) << 1) | (retain ? 0x01 : 0));
		do {
			int digit = remaining % 128;
			remaining = remaining / 128;
			if (remaining > 0) {
				digit |= 0x80;
			}
			out.write(digit);
		} while (remaining > 0);
		out.write(varHeader, 0, varHeader.length);
		return out.toByteArray();
	}

	/**
	 * @return the two-byte message id
	 */
	protected byte[] msgIdBytes() {
		return new byte[] { (byte) ((msgId >>> 8) & 0xff), (byte) (msgId & 0xff) };
	}

	/**
	 * Reads the two-byte message id at <code>offset</code>.
	 */
	protected void readMsgId(byte[] data, int offset) {
		msgId = ((data[offset] & 0xff) << 8) + (data[offset + 1] & 0xff);
	}

	public abstract void process(MqttProcessor processor);
}
