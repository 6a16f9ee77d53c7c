/*
 * Stand-in for the outside v4 wire library (com.ibm.mqttv4.flows.internal), written from its
 * callers: START (type 9): the client asks the broker to start delivering messages on its\n * connection.
 */
package com.ibm.mqttv4.flows.internal;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;

/**
 * START: start message delivery on the connection. Fields: the message ID only.
 */
public class MQTTStart extends MQTTMessage
{
	public MQTTStart()
	{
		super(START);
	}

	public MQTTStart(MqttPayload frame) throws MQTTException
	{
		super(frame);
	}
}
