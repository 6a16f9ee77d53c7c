/*
 * Stand-in for the MQTT v3 client library's PINGRESP packet (com.ibm.mqtt), written from the
 * older broker's callers: a fixed header only.
 */
package com.ibm.mqtt;

public class MqttPingresp extends MqttPacket {

	public MqttPingresp() {
		super();
		setMsgType((short) 13);
	}

	public void process(MqttProcessor processor) {
		processor.process(this);
	}
}
