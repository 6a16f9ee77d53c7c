/*
 * Stand-in for the outside v4 wire library (com.ibm.mqttv4.flows.internal), written from its
 * callers: an ACK (type 12) with extra content: for a CONNECT the IDs of the sessions the\n * broker rolled back, for a CREATE of a temporary destination its name and type; from a client,\n * the session and consumer of an asynchronous message it has taken.
 */
package com.ibm.mqttv4.flows.internal;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;
import com.ibm.mqttv4.encoding.internal.MQTTTypedAttribute;

/**
 * ACK with MQTT_ROLLED_BACK_SESSIONS (int[]), or MQTT_DESTINATION_NAME and MQTT_DESTINATION_TYPE
 * (0 topic, 1 queue), or (client to broker) the session and resource (consumer) IDs.
 */
public class MQTTExtendedAck extends MQTTAck
{
	/**
	 * An ACK answering a request, for example a delivered message; set the session and resource
	 * IDs as needed.
	 */
	public MQTTExtendedAck(MQTTMessage request)
	{
		super(request);
	}

	/**
	 * The answer to a CONNECT, with the IDs of the sessions rolled back while the client was away
	 * (none when null).
	 */
	public MQTTExtendedAck(MQTTConnect connect, int[] rolledBackSessions)
	{
		super(connect);
		if (rolledBackSessions != null)
		{
			headerProperties.put(ROLLED_BACK_SESSIONS, new MQTTTypedAttribute(ROLLED_BACK_SESSIONS, rolledBackSessions, false));
		}
	}

	/**
	 * The answer to a CREATE of a temporary destination, with its name; isQueue tells a queue
	 * (destination type 1) from a topic (0).
	 */
	public MQTTExtendedAck(MQTTCreate create, String destinationName, boolean isQueue)
	{
		super(create);
		putString(DESTINATION_NAME, destinationName);
		headerProperties.put(DESTINATION_TYPE, new MQTTTypedAttribute(DESTINATION_TYPE, (byte) (isQueue ? 1 : 0)));
	}

	public MQTTExtendedAck(MqttPayload frame) throws MQTTException
	{
		super(frame);
	}

	/** The rolled-back session IDs of a CONNECT answer; an empty array when none */
	public int[] getRolledBackSessionIDs()
	{
		return getIntArray(ROLLED_BACK_SESSIONS);
	}

	/** The name of a created temporary destination, or null */
	public String getDestinationName()
	{
		return getString(DESTINATION_NAME);
	}

	/** 0 topic, 1 queue; 0 when not given */
	public byte getDestinationType()
	{
		return getByte(DESTINATION_TYPE, (byte) 0);
	}
}
