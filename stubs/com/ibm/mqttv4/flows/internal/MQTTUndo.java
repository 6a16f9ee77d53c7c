/*
 * Stand-in for the outside v4 wire library (com.ibm.mqttv4.flows.internal), written from its
 * callers: UNDO (type 6): the client rolls back a session (the session is the resource ID).
 */
package com.ibm.mqttv4.flows.internal;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;

/**
 * UNDO: roll back the session whose ID is the resource ID.
 */
public class MQTTUndo extends MQTTMessage
{
	public MQTTUndo()
	{
		super(UNDO);
	}

	public MQTTUndo(MqttPayload frame) throws MQTTException
	{
		super(frame);
	}
}
