/*
 * Stand-in for com.ibm.mqttcore.internal.MQTTPingReq, part of an outside MQTT 3.1 wire codec that cannot be
 * had, written from the broker's MQTT 3.1 receive module: decodes a PINGREQ.
 */
package com.ibm.mqttcore.internal;

import com.ibm.mqttclient.utils.MqttPayload;

/**
 * PINGREQ (type 12): a fixed header only.
 */
public class MQTTPingReq extends MQTTMessage {

	/**
	 * @param buffer the frame, from its fixed-header byte
	 * @throws MQTTException the frame is cut short
	 */
	public MQTTPingReq(MqttPayload buffer) throws MQTTException {
		super(buffer);
	}
}
