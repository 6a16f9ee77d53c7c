/*
 * Stand-in for the outside v4 wire library (com.ibm.mqttv4.flows.internal), written from its
 * callers: a CREATE (type 7) with its resource type, the IDs of the session and the new\n * resource, the destination and the exclusive flag.
 */
package com.ibm.mqttv4.flows.internal;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;
import com.ibm.mqttv4.encoding.internal.MQTTTypedAttribute;
import com.ibm.mqttv4.types.internal.MQTTDestination;

/**
 * CREATE with MQTT_RESOURCE_TYPE, MQTT_EXCLUSIVE and an optional destination.
 * Resource types: 4 session, 5 transacted session, 1 and 7 consumer, 2 consumer on a new temporary
 * topic, 3 temporary queue, 9 temporary topic, 6 make a consumer asynchronous, 8 producer. The
 * new resource's ID is the resource ID (for a session: the session ID to create).
 */
public class MQTTExtendedCreate extends MQTTCreate
{
	/** Read from the table when decoded; written back into it by getHeader */
	private MQTTDestination destination;

	public MQTTExtendedCreate()
	{
		super();
		destination = null;
	}

	public MQTTExtendedCreate(MqttPayload frame) throws MQTTException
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
