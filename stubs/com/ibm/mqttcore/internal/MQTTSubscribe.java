/*
 * Stand-in for com.ibm.mqttcore.internal.MQTTSubscribe, part of an outside MQTT 3.1 wire codec that cannot be
 * had, written from the broker's MQTT 3.1 receive module: decodes a SUBSCRIBE.
 */
package com.ibm.mqttcore.internal;

import com.ibm.mqttclient.utils.MqttPayload;

import java.util.Enumeration;
import java.util.Vector;

/**
 * SUBSCRIBE (type 8): the message id, then pairs of topic and requested QoS byte.
 */
public class MQTTSubscribe extends MQTTMessage {

	private Vector topics = new Vector();
	private Vector requestedQoS = new Vector();

	/**
	 * @param buffer the frame, from its fixed-header byte
	 * @throws MQTTException the frame is not a well-formed SUBSCRIBE
	 */
	public MQTTSubscribe(MqttPayload buffer) throws MQTTException {
		super(buffer);
		msgId = decodeShort();
		while (moreToDecode()) {
			topics.addElement(decodeUTF());
			requestedQoS.addElement(new Byte((byte) decodeByte()));
		}
	}

	public int getNumTopics() {
		return topics.size();
	}

	/**
	 * @return the topics (String), in the frame's order
	 */
	public Enumeration getTopics() {
		return topics.elements();
	}

	/**
	 * @return the requested QoS (Byte) of each topic, in the same order
	 */
	public Enumeration getRequestedQoS() {
		return requestedQoS.elements();
	}
}
