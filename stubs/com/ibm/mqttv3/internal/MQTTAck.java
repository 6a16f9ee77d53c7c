/*
 * Stand-in for com.ibm.mqttv3.internal.MQTTAck, part of an outside MQTT 3.1 wire codec that cannot be
 * had, written from the broker's MQTT 3.1 send module: decodes a PUBACK or PUBCOMP.
 */
package com.ibm.mqttv3.internal;

import com.ibm.mqttclient.utils.MqttPayload;

/**
 * An acknowledgement that carries only a message id: PUBACK (4) or PUBCOMP (7).
 */
public class MQTTAck extends MQTTMessage {

	/**
	 * @param buffer the frame, from its fixed-header byte
	 * @throws MQTTException the frame has no message id
	 */
	public MQTTAck(MqttPayload buffer) throws MQTTException {
		super(buffer);
		msgId = decodeShort();
	}
}
