/*
 * Stand-in for the MQTT v3 client library's PUBCOMP packet (com.ibm.mqtt), written from the older
 * broker's callers: the last acknowledgement of a QoS 2 publication, a message id.
 */
package com.ibm.mqtt;

public class MqttPubcomp extends MqttPacket {

	public MqttPubcomp() {
		super();
		setMsgType((short) 7);
	}

	/**
	 * Decodes the message id that follows the fixed header.
	 */
	public MqttPubcomp(byte[] data, int offset) {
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
