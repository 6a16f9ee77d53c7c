/*
 * Stand-in for the MQTT v3 client library's PUBREL packet (com.ibm.mqtt), written from the older
 * broker's callers: the release of a QoS 2 publication, a message id, sent at QoS 1.
 */
package com.ibm.mqtt;

public class MqttPubrel extends MqttPacket {

	public MqttPubrel() {
		super();
		setMsgType((short) 6);
		setQos(1);
	}

	/**
	 * Decodes the message id that follows the fixed header.
	 */
	public MqttPubrel(byte[] data, int offset) {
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
