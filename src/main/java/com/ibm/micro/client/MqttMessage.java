/*
 * A message as the application sees it: a body of one of four kinds (none, bytes, text, or a map
 * of named values), the delivery options (QoS, retained, priority, expiry), the application
 * header fields (correlation id, message id, reply-to destination, timestamp) and properties.
 */
package com.ibm.micro.client;

import java.io.UnsupportedEncodingException;

/**
 * A message to send or one that arrived.
 */
public class MqttMessage
{
	/** Payload types, as getPayloadType() reports them */
	public static final byte PAYLOAD_EMPTY = 0;
	public static final byte PAYLOAD_BYTES = 1;
	public static final byte PAYLOAD_STRING = 2;
	public static final byte PAYLOAD_MAP = 3;

	/** Priority of a message that sets none */
	public static final int DEFAULT_PRIORITY = 4;

	private byte payloadType = PAYLOAD_EMPTY;
	private byte[] bytesPayload = null;
	private String stringPayload = null;
	private MqttProperties mapPayload = null;

	private int qos = 1;
	private boolean retained = false;
	private int priority = DEFAULT_PRIORITY;
	private long expiry = 0;

	private String appCorrelationId = null;
	private String appMessageId = null;
	private MqttDestination appReplyToDestination = null;
	private long appTimestamp = 0;

	private MqttProperties properties = new MqttProperties();

	/**
	 * A message with no body.
	 */
	public MqttMessage()
	{
	}

	public MqttMessage(byte[] payload)
	{
		payloadType = PAYLOAD_BYTES;
		bytesPayload = (payload == null) ? new byte[0] : payload;
	}

	public MqttMessage(String payload)
	{
		payloadType = PAYLOAD_STRING;
		stringPayload = payload;
	}

	/**
	 * A map message: the table is the body, not the properties.
	 */
	public MqttMessage(MqttProperties mapPayload)
	{
		payloadType = PAYLOAD_MAP;
		this.mapPayload = mapPayload;
	}

	/**
	 * 0 none, 1 bytes, 2 text, 3 map.
	 */
	public byte getPayloadType()
	{
		return payloadType;
	}

	/**
	 * The body as bytes: a text body in UTF-8; null for a map body.
	 * @throws MqttException when an arrived body cannot be read
	 */
	public byte[] getBytesPayload() throws MqttException
	{
		switch (payloadType)
		{
		case PAYLOAD_BYTES:
			return bytesPayload;
		case PAYLOAD_STRING:
			try
			{
				return stringPayload == null ? null : stringPayload.getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				throw new IllegalStateException(e.toString());
			}
		case PAYLOAD_EMPTY:
			return new byte[0];
		default:
			return null;
		}
	}

	/**
	 * The body as text: a bytes body read as UTF-8; null for a map or no body.
	 * @throws MqttException when an arrived body cannot be read
	 */
	public String getStringPayload() throws MqttException
	{
		if (payloadType == PAYLOAD_STRING)
		{
			return stringPayload;
		}
		if (payloadType == PAYLOAD_BYTES)
		{
			try
			{
				return new String(bytesPayload, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				throw new IllegalStateException(e.toString());
			}
		}
		return null;
	}

	/**
	 * The body of a map message, or null.
	 * @throws MqttException when an arrived body cannot be read as a map
	 */
	public MqttProperties getMapPayload() throws MqttException
	{
		return mapPayload;
	}

	public int getQos()
	{
		return qos;
	}

	public void setQos(int qos)
	{
		if (qos < 0 || qos > 2)
		{
			throw new IllegalArgumentException("QoS " + qos);
		}
		this.qos = qos;
	}

	public boolean isRetained()
	{
		return retained;
	}

	public void setRetained(boolean retained)
	{
		this.retained = retained;
	}

	/**
	 * 0 to 9; 4 when not set.
	 */
	public int getPriority()
	{
		return priority;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	/**
	 * The expiry given to the server; 0 for none.
	 */
	public long getExpiry()
	{
		return expiry;
	}

	public void setExpiry(long expiry)
	{
		this.expiry = expiry;
	}

	public String getAppCorrelationId()
	{
		return appCorrelationId;
	}

	public void setAppCorrelationId(String appCorrelationId)
	{
		this.appCorrelationId = appCorrelationId;
	}

	public String getAppMessageId()
	{
		return appMessageId;
	}

	public void setAppMessageId(String appMessageId)
	{
		this.appMessageId = appMessageId;
	}

	public MqttDestination getAppReplyToDestination()
	{
		return appReplyToDestination;
	}

	public void setAppReplyToDestination(MqttDestination appReplyToDestination)
	{
		this.appReplyToDestination = appReplyToDestination;
	}

	/**
	 * 0 when not set.
	 */
	public long getAppTimestamp()
	{
		return appTimestamp;
	}

	public void setAppTimestamp(long appTimestamp)
	{
		this.appTimestamp = appTimestamp;
	}

	/**
	 * The message properties; never null.
	 */
	public MqttProperties getProperties()
	{
		return properties;
	}

	public void setProperties(MqttProperties properties)
	{
		this.properties = (properties == null) ? new MqttProperties() : properties;
	}

	public String toString()
	{
		String body;
		switch (getPayloadType())
		{
		case PAYLOAD_BYTES: body = "bytes"; break;
		case PAYLOAD_STRING: body = "text"; break;
		case PAYLOAD_MAP: body = "map"; break;
		default: body = "no body"; break;
		}
		return "MqttMessage[" + body + ", qos=" + qos + ", retained=" + retained + ", priority=" + priority + ", properties=" + properties + "]";
	}
}
