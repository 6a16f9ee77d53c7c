/*
 * Stand-in for com.ibm.mqttcore.internal.MQTTPublish, part of an outside MQTT 3.1 wire codec that cannot be
 * had, written from the broker's MQTT 3.1 receive module: decodes a PUBLISH.
 */
package com.ibm.mqttcore.internal;

import com.ibm.mqttclient.utils.MqttPayload;

/**
 * PUBLISH (type 3). Variable header: the topic, then the message id when the QoS is above 0.
 * The rest of the frame is the message.
 */
public class MQTTPublish extends MQTTMessage {

	private String topic;

	/**
	 * @param buffer the frame, from its fixed-header byte
	 * @throws MQTTException the frame is not a well-formed PUBLISH
	 */
	public MQTTPublish(MqttPayload buffer) throws MQTTException {
		super(buffer);
		topic = decodeUTF();
		if (qos > 0)
			msgId = decodeShort();
		payload = remainingPayload();
	}

	public String getTopic() {
		return topic;
	}

	public int getQoS() {
		return qos;
	}

	public boolean isRetained() {
		return retained;
	}
}
