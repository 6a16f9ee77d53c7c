/*
 * Stand-in for the MQTT v3 client library's SUBACK packet (com.ibm.mqtt), written from the older
 * broker's callers: a message id and the granted QoS of each topic.
 */
package com.ibm.mqtt;

public class MqttSuback extends MqttPacket {

	public byte[] TopicsQoS;

	public MqttSuback() {
		super();
		setMsgType((short) 9);
	}

	protected byte[] getVariableHeader() {
		byte[] ret = new byte[2 + TopicsQoS.length];
		System.arraycopy(msgIdBytes(), 0, ret, 0, 2);
		System.arraycopy(TopicsQoS, 0, ret, 2, TopicsQoS.length);
		return ret;
	}

	public void process(MqttProcessor processor) {
		processor.process(this);
	}
}
