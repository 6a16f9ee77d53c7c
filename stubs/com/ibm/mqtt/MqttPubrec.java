/*
 * Stand-in for the MQTT v3 client library's PUBREC packet (com.ibm.mqtt), written from the older
 * broker's callers: the first acknowledgement of a QoS 2 publication, a message id.
 */
package com.ibm.mqtt;

public class MqttPubrec extends MqttPacket {

	public MqttPubrec() {
		super();
		setMsgType((short) 5);
	}

	/**
	 * Decodes the message id that follows the fixed header.
	 */
	public MqttPubrec(byte[] data, int offset) {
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
