/*
 * Stand-in for the MQTT v3 client library's DISCONNECT packet (com.ibm.mqtt), written from the
 * older broker's callers: a fixed header only.
 */
package com.ibm.mqtt;

public class MqttDisconnect extends MqttPacket {

	public MqttDisconnect() {
		super();
		setMsgType((short) 14);
	}

	public MqttDisconnect(byte[] data) {
		super(data);
	}

	public void process(MqttProcessor processor) {
		processor.process(this);
	}
}
