/*
 * Stand-in for the outside v4 wire library (com.ibm.mqttv4.flows.internal), written from its
 * callers: a SEND (type 3) within a session: the session ID, and as resource ID the\n * producer (0 = the default producer for the destination) or, on a delivery, the consumer.
 */
package com.ibm.mqttv4.flows.internal;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;

/**
 * SEND in a session; the session and resource IDs are those of MQTTMessage.
 */
public class MQTTExtendedSend extends MQTTSend
{
	public MQTTExtendedSend()
	{
		super();
	}

	public MQTTExtendedSend(MqttPayload frame) throws MQTTException
	{
		super(frame);
	}
}
