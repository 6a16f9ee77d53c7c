/*
 * Removes a resource from the server: a v4 DELETE of a consumer (resource type 1, in a session,
 * resource id = the consumer) and, when a destination with a durable subscription name is given,
 * of that durable subscription too.
 */
package com.ibm.micro.client.internal.wire;

import com.ibm.mqttv4.flows.internal.MQTTExtendedDelete;
import com.ibm.mqttv4.flows.internal.MQTTMessage;
import com.ibm.mqttv4.types.internal.MQTTDestination;

/**
 * A delete.
 */
public class MqttUnregister extends MqttWireMessage
{
	public static final byte RESOURCE_CONSUMER = 1;

	private byte resourceType;
	private int sessionId;
	private int resourceId;
	private MQTTDestination destination;

	public MqttUnregister(byte resourceType, int sessionId, int resourceId, MQTTDestination destination)
	{
		super(MESSAGE_TYPE_DELETE);
		this.resourceType = resourceType;
		this.sessionId = sessionId;
		this.resourceId = resourceId;
		this.destination = destination;
	}

	protected MQTTMessage toFlow()
	{
		MQTTExtendedDelete flow = new MQTTExtendedDelete();
		flow.setMessageID(getMessageId());
		flow.setResourceType(resourceType);
		flow.setSessionID(sessionId);
		flow.setResourceID(resourceId);
		flow.setDestination(destination);
		return flow;
	}
}
