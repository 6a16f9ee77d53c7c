/*
 * Stand-in for com.ibm.mqttcore.internal.MQTTPubRel, part of an outside MQTT 3.1 wire codec that cannot be
 * had, written from the broker's MQTT 3.1 receive module: decodes a PUBREL.
 */
package com.ibm.mqttcore.internal;

import com.ibm.mqttclient.utils.MqttPayload;

/**
 * PUBREL (type 6), the release of a QoS 2 PUBLISH: the message id.
 */
public class MQTTPubRel extends MQTTMessage {

	/**
	 * @param buffer the frame, from its fixed-header byte
	 * @throws MQTTException the frame has no message id
	 */
	public MQTTPubRel(MqttPayload buffer) throws MQTTException {
		super(buffer);
		msgId = decodeShort();
	}
}
