/*
 * Stand-in for the outside v4 wire library (com.ibm.mqttv4.flows.internal), written from its
 * callers: a placeholder flow (type 0, message ID 0) that a nack can answer when the request\n * itself could not be decoded. Never sent on its own.
 */
package com.ibm.mqttv4.flows.internal;

/**
 * A flow with no content: type 0 and message ID 0.
 */
public class MQTTNullMessage extends MQTTMessage
{
	public MQTTNullMessage()
	{
		super(NULL);
	}
}
