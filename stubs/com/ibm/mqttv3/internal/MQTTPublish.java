/*
 * Stand-in for com.ibm.mqttv3.internal.MQTTPublish, part of an outside MQTT 3.1 wire codec that cannot be
 * had, written from the broker's MQTT 3.1 send module: encodes a PUBLISH.
 */
package com.ibm.mqttv3.internal;

import com.ibm.mqttclient.utils.MqttPayload;

import java.io.ByteArrayOutputStream;

/**
 * PUBLISH (type 3). Variable header: the topic, then the message id when the QoS is above 0.
 * The payload is the message.
 */
public class MQTTPublish extends MQTTMessage {

	private String topic;

	/**
	 * @param msgId the message id (not sent for QoS 0)
	 * @param qos 0, 1 or 2
	 * @param retained the RETAIN flag
	 * @param topic the topic
	 * @param message the message
	 */
	public MQTTPublish(int msgId, int qos, boolean retained, String topic, MqttPayload message) {
		super((byte) 3, qos);
		this.msgId = msgId;
		this.retained = retained;
		this.topic = topic;
		this.payload = message;
	}

	protected byte[] encodeVariableHeader() throws MQTTException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(topic.length() + 4);
		encodeUTF(out, topic);
		if (qos > 0) {
			out.write((msgId >>> 8) & 0xFF);
			out.write(msgId & 0xFF);
		}
		return out.toByteArray();
	}
}
