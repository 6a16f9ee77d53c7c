/*
 * Stand-in for the outside v4 wire library (com.ibm.mqttv4.flows.internal), written from its
 * callers: a CONFIRM (type 5) with the IDs of the messages the client received and sent in\n * the session since its last commit.
 */
package com.ibm.mqttv4.flows.internal;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;
import com.ibm.mqttv4.encoding.internal.MQTTTypedAttribute;

/**
 * CONFIRM with MQTT_RECEIVED_IDS and MQTT_SENT_IDS (each an empty array when absent).
 */
public class MQTTExtendedConfirm extends MQTTConfirm
{
	public MQTTExtendedConfirm()
	{
		super();
	}

	public MQTTExtendedConfirm(MqttPayload frame) throws MQTTException
	{
		super(frame);
	}

	public int[] getReceivedMessageIDs()
	{
		return getIntArray(RECEIVED_IDS);
	}

	public void setReceivedMessageIDs(int[] ids)
	{
		headerProperties.put(RECEIVED_IDS, new MQTTTypedAttribute(RECEIVED_IDS, ids, false));
	}

	public int[] getSentMessageIDs()
	{
		return getIntArray(SENT_IDS);
	}

	public void setSentMessageIDs(int[] ids)
	{
		headerProperties.put(SENT_IDS, new MQTTTypedAttribute(SENT_IDS, ids, false));
	}
}
