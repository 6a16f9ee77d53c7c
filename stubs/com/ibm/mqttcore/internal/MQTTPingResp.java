/*
 * Stand-in for com.ibm.mqttcore.internal.MQTTPingResp, part of an outside MQTT 3.1 wire codec that cannot be
 * had, written from the broker's MQTT 3.1 receive module: encodes a PINGRESP.
 */
package com.ibm.mqttcore.internal;

/**
 * PINGRESP (type 13): a fixed header only.
 */
public class MQTTPingResp extends MQTTMessage {

	public MQTTPingResp() {
		super((byte) 13);
	}
}
