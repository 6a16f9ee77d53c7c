/*
 * Registers a resource with the server: a v4 CREATE of a session (resource type 4, resource id =
 * the new session's id), a consumer on a topic or queue (type 1, in a session, resource id = the
 * new consumer's id, with the destination and, for a durable subscription, its name), or the
 * switch of a consumer to asynchronous delivery (type 6).
 */
package com.ibm.micro.client.internal.wire;

import com.ibm.mqttv4.flows.internal.MQTTExtendedCreate;
import com.ibm.mqttv4.flows.internal.MQTTMessage;
import com.ibm.mqttv4.types.internal.MQTTDestination;

/**
 * A create.
 */
public class MqttRegister extends MqttWireMessage
{
	public static final byte RESOURCE_SESSION = 4;
	public static final byte RESOURCE_CONSUMER = 1;
	public static final byte RESOURCE_ASYNC_CONSUMER = 6;

	private byte resourceType;
	private int sessionId;
	private int resourceId;
	private MQTTDestination destination;

	public MqttRegister(byte resourceType, int sessionId, int resourceId, MQTTDestination destination)
	{
		super(MESSAGE_TYPE_CREATE);
		this.resourceType = resourceType;
		this.sessionId = sessionId;
		this.resourceId = resourceId;
		this.destination = destination;
	}

	protected MQTTMessage toFlow()
	{
		MQTTExtendedCreate flow = new MQTTExtendedCreate();
		flow.setMessageID(getMessageId());
		flow.setResourceType(resourceType);
		flow.setSessionID(sessionId);
		flow.setResourceID(resourceId);
		flow.setDestination(destination);
		return flow;
	}
}
