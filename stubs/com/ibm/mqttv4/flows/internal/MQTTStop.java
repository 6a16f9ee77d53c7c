/*
 * Stand-in for the outside v4 wire library (com.ibm.mqttv4.flows.internal), written from its
 * callers: STOP (type 10): the client asks the broker to stop delivering messages on its\n * connection.
 */
package com.ibm.mqttv4.flows.internal;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;

/**
 * STOP: stop message delivery on the connection. Fields: the message ID only.
 */
public class MQTTStop extends MQTTMessage
{
	public MQTTStop()
	{
		super(STOP);
	}

	public MQTTStop(MqttPayload frame) throws MQTTException
	{
		super(frame);
	}
}
