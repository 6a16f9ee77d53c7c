/*
 * Stand-in for com.ibm.mqttcore.internal.MQTTConnack, part of an outside MQTT 3.1 wire codec that cannot be
 * had, written from the broker's MQTT 3.1 receive module: encodes a CONNACK.
 */
package com.ibm.mqttcore.internal;

/**
 * CONNACK (type 2): a reserved byte and the return code (0 accepted, 1 unacceptable protocol
 * version, 2 identifier rejected, 3 server unavailable, 4 bad user name or password, 5 not
 * authorised).
 */
public class MQTTConnack extends MQTTMessage {

	private byte returnCode;

	/**
	 * @param returnCode the return code
	 */
	public MQTTConnack(byte returnCode) {
		super((byte) 2);
		this.returnCode = returnCode;
	}

	public byte getConnackReturnCode() {
		return returnCode;
	}

	protected byte[] encodeVariableHeader() {
		return new byte[] {0, returnCode};
	}
}
