/*
 * The last flow of a connection: a v4 DISCONNECT, sent without asking for an answer.
 */
package com.ibm.micro.client.internal.wire;

import com.ibm.mqttv4.flows.internal.MQTTDisconnect;
import com.ibm.mqttv4.flows.internal.MQTTMessage;

/**
 * A disconnect.
 */
public class MqttDisconnect extends MqttWireMessage
{
	public MqttDisconnect()
	{
		super(MESSAGE_TYPE_DISCONNECT);
	}

	public boolean isMessageIdRequired()
	{
		return false;
	}

	protected MQTTMessage toFlow()
	{
		return new MQTTDisconnect();
	}
}
