/*
 * A v4 START: the server starts delivering messages on the connection. A server that has started
 * answers a further START with an ACK and nothing else, so it also serves as the client's ping.
 * It has no message id of its own (v4 echoes 0), so the ping never holds an id another message
 * might be given.
 */
package com.ibm.micro.client.internal.wire;

import com.ibm.mqttv4.flows.internal.MQTTMessage;

/**
 * A start (and ping).
 */
public class MqttStart extends MqttWireMessage
{
	public MqttStart()
	{
		super(MESSAGE_TYPE_START);
	}

	public boolean isMessageIdRequired()
	{
		return false;
	}

	protected MQTTMessage toFlow()
	{
		com.ibm.mqttv4.flows.internal.MQTTStart flow = new com.ibm.mqttv4.flows.internal.MQTTStart();
		flow.setMessageID(getMessageId());
		return flow;
	}
}
