/*
 * Stand-in for com.ibm.mqttcore.internal.MQTTUnsubscribe, part of an outside MQTT 3.1 wire codec that cannot be
 * had, written from the broker's MQTT 3.1 receive module: decodes an UNSUBSCRIBE.
 */
package com.ibm.mqttcore.internal;

import com.ibm.mqttclient.utils.MqttPayload;

import java.util.Enumeration;
import java.util.Vector;

/**
 * UNSUBSCRIBE (type 10): the message id, then the topics.
 */
public class MQTTUnsubscribe extends MQTTMessage {

	private Vector topics = new Vector();

	/**
	 * @param buffer the frame, from its fixed-header byte
	 * @throws MQTTException the frame is not a well-formed UNSUBSCRIBE
	 */
	public MQTTUnsubscribe(MqttPayload buffer) throws MQTTException {
		super(buffer);
		msgId = decodeShort();
		while (moreToDecode())
			topics.addElement(decodeUTF());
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
}
