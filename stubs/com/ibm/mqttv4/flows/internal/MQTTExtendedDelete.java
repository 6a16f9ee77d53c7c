/*
 * Stand-in for the outside v4 wire library (com.ibm.mqttv4.flows.internal), written from its
 * callers: a DELETE (type 8) with its resource type, the IDs of the session and the\n * resource, and the destination naming a durable subscription.
 */
package com.ibm.mqttv4.flows.internal;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;
import com.ibm.mqttv4.encoding.internal.MQTTTypedAttribute;
import com.ibm.mqttv4.types.internal.MQTTDestination;

/**
 * DELETE with MQTT_RESOURCE_TYPE, MQTT_EXCLUSIVE and an optional destination.
 * Resource types: 1 and 2 consumer and/or durable subscription (the durable subscription when a
 * destination is given; the consumer when a resource ID is given), 8 producer, 6 make a consumer
 * synchronous, 4 and 5 session (the session ID is the resource ID).
 */
public class MQTTExtendedDelete extends MQTTDelete
{
	/** Read from the table when decoded; written back into it by getHeader */
	private MQTTDestination destination;

	public MQTTExtendedDelete()
	{
		super();
		destination = null;
	}

	public MQTTExtendedDelete(MqttPayload frame) throws MQTTException
	{
		super(frame);
		destination = readDestination();
	}

	public byte getResourceType()
	{
		return getByte(RESOURCE_TYPE, (byte) 0);
	}

	public void setResourceType(byte resourceType)
	{
		headerProperties.put(RESOURCE_TYPE, new MQTTTypedAttribute(RESOURCE_TYPE, resourceType));
	}

	/**
	 * The destination; the same object on every call, so changes to it are kept. Null when the
	 * flow names none.
	 */
	public MQTTDestination getDestination()
	{
		return destination;
	}

	public void setDestination(MQTTDestination destination)
	{
		this.destination = destination;
	}

	public boolean isExclusive()
	{
		return getBoolean(EXCLUSIVE, false);
	}

	public void setExclusive(boolean exclusive)
	{
		headerProperties.put(EXCLUSIVE, new MQTTTypedAttribute(EXCLUSIVE, exclusive));
	}

	protected void writeFields()
	{
		writeDestination(destination);
	}
}
