/*
 * Stand-in for the outside v4 wire library (com.ibm.mqttv4.flows.internal), written from its
 * callers: DELETE (type 8): the client deletes a resource (session, consumer, durable\n * subscription, producer). MQTTExtendedDelete carries the details.
 */
package com.ibm.mqttv4.flows.internal;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;

/**
 * DELETE: deletes a resource; see MQTTExtendedDelete for its fields.
 */
public class MQTTDelete extends MQTTMessage
{
	public MQTTDelete()
	{
		super(DELETE);
	}

	public MQTTDelete(MqttPayload frame) throws MQTTException
	{
		super(frame);
	}
}
