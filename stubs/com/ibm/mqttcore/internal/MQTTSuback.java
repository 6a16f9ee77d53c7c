/*
 * Stand-in for com.ibm.mqttcore.internal.MQTTSuback, part of an outside MQTT 3.1 wire codec that cannot be
 * had, written from the broker's MQTT 3.1 receive module: encodes a SUBACK.
 */
package com.ibm.mqttcore.internal;

import com.ibm.mqttclient.utils.MqttPayload;

/**
 * SUBACK (type 9): the message id of the SUBSCRIBE, then the granted QoS of each of its topics.
 */
public class MQTTSuback extends MQTTMessage {

	/**
	 * @param msgId the id of the SUBSCRIBE
	 * @param grantedQoS one byte for each topic, in the SUBSCRIBE's order
	 */
	public MQTTSuback(int msgId, byte[] grantedQoS) {
		super((byte) 9);
		this.msgId = msgId;
		this.payload = new MqttPayload(grantedQoS, 0);
	}

	protected byte[] encodeVariableHeader() {
		return new byte[] {(byte) (msgId >>> 8), (byte) msgId};
	}
}
