/*
 * Stand-in for the outside v4 wire library (com.ibm.mqttv4.flows.internal), written from its
 * callers: SEND (type 3): a message to a topic or queue, from a client to the broker (and, as a\n * delivery, from the broker to a client).
 */
package com.ibm.mqttv4.flows.internal;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;
import com.ibm.mqttv4.encoding.internal.MQTTTypedAttribute;

/**
 * SEND: a message. QoS and retained are in the fixed header flags (bits 2-1 and 0); destination
 * type and name, priority and expiry are the attributes MQTT_DESTINATION_TYPE,
 * MQTT_DESTINATION_NAME, MQTT_PRIORITY and MQTT_EXPIRY, next to the message's own properties in
 * the same table. The payload is the message body.
 */
public class MQTTSend extends MQTTMessage
{
	/** Priority of a message that gives none */
	public static final int DEFAULT_PRIORITY = 4;

	public MQTTSend()
	{
		super(SEND);
	}

	public MQTTSend(MqttPayload frame) throws MQTTException
	{
		super(frame);
	}

	public boolean isDestinationTypeSet()
	{
		return headerProperties.containsKey(DESTINATION_TYPE);
	}

	/** 0 topic, 1 queue; 0 when not set */
	public byte getDestinationType()
	{
		return getByte(DESTINATION_TYPE, (byte) 0);
	}

	public void setDestinationType(byte destinationType)
	{
		headerProperties.put(DESTINATION_TYPE, new MQTTTypedAttribute(DESTINATION_TYPE, destinationType));
	}

	public String getDestinationName()
	{
		return getString(DESTINATION_NAME);
	}

	public void setDestinationName(String name)
	{
		putString(DESTINATION_NAME, name);
	}

	public int getQoS()
	{
		return (flags >> 1) & 0x03;
	}

	public void setQoS(int qos)
	{
		if (qos < 0 || qos > 2)
		{
			throw new IllegalArgumentException("QoS " + qos);
		}
		flags = (byte)((flags & ~0x06) | (qos << 1));
	}

	public boolean isRetained()
	{
		return (flags & 0x01) != 0;
	}

	public void setRetained(boolean retained)
	{
		flags = (byte)(retained ? (flags | 0x01) : (flags & ~0x01));
	}

	/** 0 to 9; DEFAULT_PRIORITY when not set */
	public int getPriority()
	{
		return getByte(PRIORITY, (byte) DEFAULT_PRIORITY);
	}

	public void setPriority(int priority)
	{
		headerProperties.put(PRIORITY, new MQTTTypedAttribute(PRIORITY, (byte) priority));
	}

	public boolean isExpirySet()
	{
		return headerProperties.containsKey(EXPIRY);
	}

	/** The expiry as the client gave it; -1 when not set */
	public long getExpiry()
	{
		return getLong(EXPIRY, -1);
	}

	public void setExpiry(long expiry)
	{
		headerProperties.put(EXPIRY, new MQTTTypedAttribute(EXPIRY, expiry));
	}
}
