/*
 * Stand-in for com.ibm.mqttv3.internal.MQTTPubRec, part of an outside MQTT 3.1 wire codec that cannot be
 * had, written from the broker's MQTT 3.1 send module: decodes a PUBREC.
 */
package com.ibm.mqttv3.internal;

import com.ibm.mqttclient.utils.MqttPayload;

/**
 * PUBREC (type 5), the first answer to a QoS 2 PUBLISH: the message id.
 */
public class MQTTPubRec extends MQTTMessage {

	/**
	 * @param buffer the frame, from its fixed-header byte
	 * @throws MQTTException the frame has no message id
	 */
	public MQTTPubRec(MqttPayload buffer) throws MQTTException {
		super(buffer);
		msgId = decodeShort();
	}
}
