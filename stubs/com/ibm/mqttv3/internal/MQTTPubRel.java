/*
 * Stand-in for com.ibm.mqttv3.internal.MQTTPubRel, part of an outside MQTT 3.1 wire codec that cannot be
 * had, written from the broker's MQTT 3.1 send module: encodes a PUBREL, or rebuilds one from its stored bytes.
 */
package com.ibm.mqttv3.internal;

import com.ibm.mqttclient.utils.MqttPayload;

/**
 * PUBREL (type 6, sent with QoS 1 in its fixed header): the message id.
 */
public class MQTTPubRel extends MQTTMessage {

	/**
	 * @param msgId the id of the QoS 2 PUBLISH released
	 */
	public MQTTPubRel(int msgId) {
		super((byte) 6, 1);
		this.msgId = msgId;
	}

	/**
	 * @param buffer the bytes of a PUBREL, from its fixed-header byte
	 * @throws MQTTException they are not a PUBREL
	 */
	public MQTTPubRel(MqttPayload buffer) throws MQTTException {
		super(buffer);
		msgId = decodeShort();
	}
}
