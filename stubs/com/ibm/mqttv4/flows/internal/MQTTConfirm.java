/*
 * Stand-in for the outside v4 wire library (com.ibm.mqttv4.flows.internal), written from its
 * callers: CONFIRM (type 5): the client commits a session (the session is the resource\n * ID). MQTTExtendedConfirm carries the message IDs.
 */
package com.ibm.mqttv4.flows.internal;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;

/**
 * CONFIRM: commits the session whose ID is the resource ID; see MQTTExtendedConfirm.
 */
public class MQTTConfirm extends MQTTMessage
{
	public MQTTConfirm()
	{
		super(CONFIRM);
	}

	public MQTTConfirm(MqttPayload frame) throws MQTTException
	{
		super(frame);
	}
}
