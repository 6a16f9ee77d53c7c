/*
 * Stand-in for the MQTT v3 client library's CONNACK packet (com.ibm.mqtt), written from the older
 * broker's callers: the topic name compression flag and the return code.
 */
package com.ibm.mqtt;

public class MqttConnack extends MqttPacket {

	public short returnCode;
	public boolean topicNameCompression;

	public MqttConnack() {
		super();
		setMsgType((short) 2);
	}

	protected byte[] getVariableHeader() {
		return new byte[] { (byte) (topicNameCompression ? 0x01 : 0x00), (byte) returnCode };
	}

	public void process(MqttProcessor processor) {
		processor.process(this);
	}
}
