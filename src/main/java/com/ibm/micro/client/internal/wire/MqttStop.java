/*
 * A v4 STOP: the server stops delivering messages on the connection (until the next START).
 */
package com.ibm.micro.client.internal.wire;

import com.ibm.mqttv4.flows.internal.MQTTMessage;

/**
 * A stop.
 */
public class MqttStop extends MqttWireMessage
{
	public MqttStop()
	{
		super(MESSAGE_TYPE_STOP);
	}

	public boolean isMessageIdRequired()
	{
		return false;
	}

	protected MQTTMessage toFlow()
	{
		com.ibm.mqttv4.flows.internal.MQTTStop flow = new com.ibm.mqttv4.flows.internal.MQTTStop();
		flow.setMessageID(getMessageId());
		return flow;
	}
}
