/*
 * Stand-in for the MQTT v3 client library's PINGREQ packet (com.ibm.mqtt), written from the older
 * broker's callers: a fixed header only.
 */
package com.ibm.mqtt;

public class MqttPingreq extends MqttPacket {

	public MqttPingreq(byte[] data, int offset) {
		super(data);
	}

	public void process(MqttProcessor processor) {
		processor.process(this);
	}
}
