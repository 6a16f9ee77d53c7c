/*
 * Stand-in for the outside v4 wire library (com.ibm.mqttv4.flows.internal), written from its
 * callers: DISCONNECT (type 2): the client leaves; it may ask for an ack first.
 */
package com.ibm.mqttv4.flows.internal;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;
import com.ibm.mqttv4.encoding.internal.MQTTTypedAttribute;

/**
 * DISCONNECT: the client ends its connection; isAckRequired() (MQTT_ACK_REQUIRED) asks for an ACK.
 */
public class MQTTDisconnect extends MQTTMessage
{
	public MQTTDisconnect()
	{
		super(DISCONNECT);
	}

	public MQTTDisconnect(MqttPayload frame) throws MQTTException
	{
		super(frame);
	}

	public boolean isAckRequired()
	{
		return getBoolean(ACK_REQUIRED, false);
	}

	public void setAckRequired(boolean ackRequired)
	{
		headerProperties.put(ACK_REQUIRED, new MQTTTypedAttribute(ACK_REQUIRED, ackRequired));
	}
}
