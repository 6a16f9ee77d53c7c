/*
 * Stand-in for the MQTT v3 client library's UNSUBACK packet (com.ibm.mqtt), written from the older
 * broker's callers: the acknowledgement of an unsubscribe, a message id.
 */
package com.ibm.mqtt;

public class MqttUnsuback extends MqttPacket {

	public MqttUnsuback() {
		super();
		setMsgType((short) 11);
	}

	protected byte[] getVariableHeader() {
		return msgIdBytes();
	}

	public void process(MqttProcessor processor) {
		processor.process(this);
	}
}
