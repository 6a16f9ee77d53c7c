/*
 * Stand-in for com.ibm.mqttcore.internal.MQTTDisconnect, part of an outside MQTT 3.1 wire codec that cannot be
 * had, written from the broker's MQTT 3.1 receive module: decodes a DISCONNECT.
 */
package com.ibm.mqttcore.internal;

import com.ibm.mqttclient.utils.MqttPayload;

/**
 * DISCONNECT (type 14): a fixed header only.
 */
public class MQTTDisconnect extends MQTTMessage {

	/**
	 * @param buffer the frame, from its fixed-header byte
	 * @throws MQTTException the frame is cut short
	 */
	public MQTTDisconnect(MqttPayload buffer) throws MQTTException {
		super(buffer);
	}
}
