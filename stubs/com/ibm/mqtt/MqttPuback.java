/*
 * Stand-in for the MQTT v3 client library's PUBACK packet (com.ibm.mqtt), written from the older
 * broker's callers: the acknowledgement of a QoS 1 publication, a message id.
 */
package com.ibm.mqtt;

public class MqttPuback extends MqttPacket {

	public MqttPuback() {
		super();
		setMsgType((short) 4);
	}

	/**
	 * Decodes the message id that follows the fixed header.
	 */
	public MqttPuback(byte[] data, int offset) {
		super(data);
		readMsgId(data, offset);
	}

	protected byte[] getVariableHeader() {
		return msgIdBytes();
	}

	public void process(MqttProcessor processor) {
		processor.process(this);
	}
}
