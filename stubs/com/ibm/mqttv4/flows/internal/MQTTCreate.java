/*
 * Stand-in for the outside v4 wire library (com.ibm.mqttv4.flows.internal), written from its
 * callers: CREATE (type 7): the client creates a resource (session, consumer, producer,\n * temporary destination). MQTTExtendedCreate carries the details.
 */
package com.ibm.mqttv4.flows.internal;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;

/**
 * CREATE: creates a resource; see MQTTExtendedCreate for its fields.
 */
public class MQTTCreate extends MQTTMessage
{
	public MQTTCreate()
	{
		super(CREATE);
	}

	public MQTTCreate(MqttPayload frame) throws MQTTException
	{
		super(frame);
	}
}
