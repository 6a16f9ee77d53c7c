/*
 * Stand-in for the outside v4 wire library (com.ibm.mqttv4.flows.internal), written from its
 * callers: the base of every v4 flow. A flow is an MQTT fixed header, an attribute table holding
 * all its header fields, and a payload; the byte layout is described at the top of
 * com.ibm.mqttv4.encoding.internal.MQTTTypedAttributeEncoder.
 */
package com.ibm.mqttv4.flows.internal;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;
import com.ibm.mqttv4.encoding.internal.MQTTTypedAttribute;
import com.ibm.mqttv4.encoding.internal.MQTTTypedAttributeEncoder;
import com.ibm.mqttv4.types.internal.MQTTDestination;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

/**
 * A v4 flow. Decoding constructors take the whole frame (from the fixed header byte) and throw
 * {@link MQTTException} with message ID 202 when the bytes are not a well-formed flow. getHeader
 * and getPayload give the bytes to send: the fixed header and attribute table, then the payload.
 */
public abstract class MQTTMessage
{
	/** Names of the message types, indexed by type (the high nibble of the first byte) */
	public static final String[] MESSAGE_TYPES = new String[] {
		"NULL", "CONNECT", "DISCONNECT", "SEND", "GET", "CONFIRM", "UNDO", "CREATE",
		"DELETE", "START", "STOP", "RESERVED11", "ACK", "NACK", "CONTROL", "RESERVED15"
	};

	public static final byte NULL = 0;
	public static final byte CONNECT = 1;
	public static final byte DISCONNECT = 2;
	public static final byte SEND = 3;
	public static final byte GET = 4;
	public static final byte CONFIRM = 5;
	public static final byte UNDO = 6;
	public static final byte CREATE = 7;
	public static final byte DELETE = 8;
	public static final byte START = 9;
	public static final byte STOP = 10;
	public static final byte ACK = 12;
	public static final byte NACK = 13;
	public static final byte CONTROL = 14;

	/** Reason code of a nack for a flow that cannot be decoded */
	public static final long DECODE_FAILURE = 202L;

	public static final String MESSAGE_ID = "MQTT_MESSAGE_ID";
	public static final String SESSION_ID = "MQTT_SESSION_ID";
	public static final String RESOURCE_ID = "MQTT_RESOURCE_ID";
	public static final String RESOURCE_TYPE = "MQTT_RESOURCE_TYPE";
	public static final String DESTINATION_TYPE = "MQTT_DESTINATION_TYPE";
	public static final String DESTINATION_NAME = "MQTT_DESTINATION_NAME";
	public static final String SELECTOR = "MQTT_SELECTOR";
	public static final String DURABLE_NAME = "MQTT_DURABLE_NAME";
	public static final String DESTINATION_QOS = "MQTT_DESTINATION_QOS";
	public static final String DURABLE = "MQTT_DURABLE";
	public static final String NO_LOCAL = "MQTT_NO_LOCAL";
	public static final String EXCLUSIVE = "MQTT_EXCLUSIVE";
	public static final String PRIORITY = "MQTT_PRIORITY";
	public static final String EXPIRY = "MQTT_EXPIRY";
	public static final String CLIENT_ID = "MQTT_CLIENT_ID";
	public static final String USERNAME = "MQTT_USERNAME";
	public static final String PASSWORD = "MQTT_PASSWORD";
	public static final String KEEP_ALIVE = "MQTT_KEEP_ALIVE";
	public static final String DISCONNECT_EXISTING = "MQTT_DISCONNECT_EXISTING";
	public static final String WILL_TOPIC = "MQTT_WILL_TOPIC";
	public static final String WILL_QOS = "MQTT_WILL_QOS";
	public static final String WILL_RETAINED = "MQTT_WILL_RETAINED";
	public static final String WILL_MESSAGE = "MQTT_WILL_MESSAGE";
	public static final String CLIENT_TYPE = "MQTT_CLIENT_TYPE";
	public static final String CLIENT_VERSION = "MQTT_CLIENT_VERSION";
	public static final String ACK_REQUIRED = "MQTT_ACK_REQUIRED";
	public static final String GET_COPY = "MQTT_GET_COPY";
	public static final String GET_COUNT = "MQTT_GET_COUNT";
	public static final String GET_TIMEOUT = "MQTT_GET_TIMEOUT";
	public static final String GET_ALL = "MQTT_GET_ALL";
	public static final String RECEIVED_IDS = "MQTT_RECEIVED_IDS";
	public static final String SENT_IDS = "MQTT_SENT_IDS";
	public static final String CONTROL_TYPE = "MQTT_CONTROL_TYPE";
	public static final String REQUEST_TYPE = "MQTT_REQUEST_TYPE";
	public static final String REASON_CODE = "MQTT_REASON_CODE";
	public static final String ROLLED_BACK_SESSIONS = "MQTT_ROLLED_BACK_SESSIONS";

	/**
	 * Type tag (type code, plus 0x80 for an array) each reserved key must have in a decoded
	 * table, so that a field of the wrong type fails the decode rather than its later use.
	 */
	private static final Hashtable RESERVED_TAGS = new Hashtable();
	static
	{
		String[] ints = {MESSAGE_ID, SESSION_ID, RESOURCE_ID, KEEP_ALIVE, GET_COUNT};
		String[] bytes = {RESOURCE_TYPE, DESTINATION_TYPE, DESTINATION_QOS, PRIORITY, WILL_QOS, CONTROL_TYPE, REQUEST_TYPE};
		String[] booleans = {DURABLE, NO_LOCAL, EXCLUSIVE, DISCONNECT_EXISTING, WILL_RETAINED, ACK_REQUIRED, GET_COPY, GET_ALL};
		String[] strings = {DESTINATION_NAME, SELECTOR, DURABLE_NAME, CLIENT_ID, USERNAME, PASSWORD, WILL_TOPIC, WILL_MESSAGE, CLIENT_TYPE, CLIENT_VERSION};
		String[] longs = {EXPIRY, GET_TIMEOUT};
		String[] intArrays = {RECEIVED_IDS, SENT_IDS, ROLLED_BACK_SESSIONS};
		reserve(ints, MQTTTypedAttribute.TYPE_INT);
		reserve(bytes, MQTTTypedAttribute.TYPE_BYTE);
		reserve(booleans, MQTTTypedAttribute.TYPE_BOOLEAN);
		reserve(strings, MQTTTypedAttribute.TYPE_STRING);
		reserve(longs, MQTTTypedAttribute.TYPE_LONG);
		reserve(intArrays, MQTTTypedAttribute.TYPE_INT | MQTTTypedAttributeEncoder.TAG_ARRAY);
		RESERVED_TAGS.put(REASON_CODE, new Integer(MQTTTypedAttribute.TYPE_SHORT));
	}

	private static void reserve(String[] keys, int tag)
	{
		for (int i = 0; i < keys.length; i++)
		{
			RESERVED_TAGS.put(keys[i], new Integer(tag));
		}
	}

	private static final byte[] NO_BYTES = new byte[0];

	/** Message type, 0 to 15 */
	protected byte messageType;

	/** Low nibble of the first byte (SEND: QoS and retained) */
	protected byte flags = 0;

	/** Kept apart from the table so that it survives removal of MQTT_MESSAGE_ID from it */
	private int messageID = 0;

	/** All header fields and properties: String key to MQTTTypedAttribute */
	protected Hashtable headerProperties = new Hashtable();

	/** CONNECT only: protocol name and version, read before the attribute table */
	protected byte[] protocolName = NO_BYTES;
	protected byte protocolVersion = 0;

	private MqttPayload payload = new MqttPayload(NO_BYTES, 0);

	/**
	 * A new, empty flow of a type.
	 */
	protected MQTTMessage(byte messageType)
	{
		this.messageType = messageType;
	}

	/**
	 * Decodes the frame that starts at frame.offset. The payload is the rest of the frame; when the
	 * frame ends before the array does, the payload is copied so that it runs to the end of its
	 * array.
	 */
	protected MQTTMessage(MqttPayload frame) throws MQTTException
	{
		try
		{
			byte[] b = frame.payload;
			if (frame.offset >= b.length)
			{
				throw new EOFException("No fixed header");
			}
			messageType = (byte)((b[frame.offset] >>> 4) & 0x0F);
			flags = (byte)(b[frame.offset] & 0x0F);

			ByteArrayInputStream bytes = new ByteArrayInputStream(b, frame.offset + 1, b.length - frame.offset - 1);
			DataInputStream in = new DataInputStream(bytes);
			int remaining = MQTTTypedAttributeEncoder.decodeRemainingLength(in);
			if (remaining > in.available())
			{
				throw new EOFException("Frame of " + remaining + " bytes, " + in.available() + " present");
			}
			// The end of the frame: what follows it in the array is not ours
			int end = b.length - in.available() + remaining;
			if (messageType == CONNECT)
			{
				protocolName = new byte[in.readUnsignedShort()];
				in.readFully(protocolName);
				protocolVersion = in.readByte();
			}
			headerProperties = MQTTTypedAttributeEncoder.decodeAttributes(in);
			int payloadStart = b.length - in.available();
			if (payloadStart > end)
			{
				throw new EOFException("Header runs past the end of the frame");
			}
			if (end == b.length)
			{
				payload = new MqttPayload(b, payloadStart);
			}
			else
			{
				byte[] body = new byte[end - payloadStart];
				System.arraycopy(b, payloadStart, body, 0, body.length);
				payload = new MqttPayload(body, 0);
			}

			java.util.Enumeration attrs = headerProperties.elements();
			while (attrs.hasMoreElements())
			{
				MQTTTypedAttribute attr = (MQTTTypedAttribute)attrs.nextElement();
				Integer tag = (Integer)RESERVED_TAGS.get(attr.getKey());
				if (tag != null && tag.intValue() != (attr.getType() | (attr.isArray() ? MQTTTypedAttributeEncoder.TAG_ARRAY : 0)))
				{
					throw new IOException(attr.getKey() + " has the wrong type");
				}
			}
			MQTTTypedAttribute id = (MQTTTypedAttribute)headerProperties.get(MESSAGE_ID);
			if (id != null)
			{
				messageID = id.getIntValue();
			}
		}
		catch (IOException e)
		{
			throw new MQTTException(DECODE_FAILURE, null, e);
		}
		catch (RuntimeException e)
		{
			// For example an attribute of the wrong type under a reserved key
			throw new MQTTException(DECODE_FAILURE, null, e);
		}
	}

	public byte getMessageType()
	{
		return messageType;
	}

	public int getMessageID()
	{
		return messageID;
	}

	public void setMessageID(int messageID)
	{
		this.messageID = messageID;
		headerProperties.put(MESSAGE_ID, new MQTTTypedAttribute(MESSAGE_ID, messageID, false));
	}

	public int getSessionID()
	{
		return getInt(SESSION_ID, 0);
	}

	public boolean isSessionIDSet()
	{
		return headerProperties.containsKey(SESSION_ID);
	}

	public void setSessionID(int sessionID)
	{
		headerProperties.put(SESSION_ID, new MQTTTypedAttribute(SESSION_ID, sessionID, false));
	}

	public int getResourceID()
	{
		return getInt(RESOURCE_ID, 0);
	}

	public boolean isResourceIDSet()
	{
		return headerProperties.containsKey(RESOURCE_ID);
	}

	public void setResourceID(int resourceID)
	{
		headerProperties.put(RESOURCE_ID, new MQTTTypedAttribute(RESOURCE_ID, resourceID, false));
	}

	/**
	 * The live table of header fields and properties (String key to MQTTTypedAttribute). Changes
	 * to it change what getHeader writes, except that the message ID is always written from
	 * getMessageID().
	 */
	public Hashtable getHeaderProperties()
	{
		return headerProperties;
	}

	/**
	 * The payload: its bytes run from offset to the end of the array. Never null.
	 */
	public MqttPayload getPayload()
	{
		return payload;
	}

	/**
	 * Sets the payload: data[offset] to the end of data.
	 */
	public void setPayload(byte[] data, int offset)
	{
		payload = new MqttPayload(data, offset);
	}

	/**
	 * Puts fields held outside the table (contexts, destinations) into it before encoding.
	 */
	protected void writeFields()
	{
	}

	/**
	 * Encodes the fixed header (type, flags, remaining length counting the payload too) and the
	 * variable header (for a CONNECT the protocol name and version, then the attribute table).
	 */
	public byte[] getHeader()
	{
		writeFields();
		try
		{
			Hashtable table = (Hashtable)headerProperties.clone();
			table.put(MESSAGE_ID, new MQTTTypedAttribute(MESSAGE_ID, messageID, false));

			ByteArrayOutputStream variable = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(variable);
			if (messageType == CONNECT)
			{
				out.writeShort(protocolName.length);
				out.write(protocolName);
				out.writeByte(protocolVersion);
			}
			MQTTTypedAttributeEncoder.encodeAttributes(out, table);
			out.flush();

			ByteArrayOutputStream header = new ByteArrayOutputStream(variable.size() + 5);
			DataOutputStream hout = new DataOutputStream(header);
			hout.writeByte(((messageType & 0x0F) << 4) | (flags & 0x0F));
			int payloadLength = payload.payload.length - payload.offset;
			MQTTTypedAttributeEncoder.encodeRemainingLength(hout, variable.size() + payloadLength);
			variable.writeTo(hout);
			hout.flush();
			return header.toByteArray();
		}
		catch (IOException e)
		{
			// Only a frame too long for four length bytes or a key too long for two gets here
			throw new IllegalArgumentException(MESSAGE_TYPES[messageType] + " cannot be encoded: " + e.getMessage());
		}
	}

	/**
	 * The whole frame: getHeader() followed by the payload bytes.
	 */
	public byte[] toBytes()
	{
		byte[] header = getHeader();
		int payloadLength = payload.payload.length - payload.offset;
		byte[] frame = new byte[header.length + payloadLength];
		System.arraycopy(header, 0, frame, 0, header.length);
		System.arraycopy(payload.payload, payload.offset, frame, header.length, payloadLength);
		return frame;
	}

	public String toString()
	{
		return MESSAGE_TYPES[messageType] + " " + headerProperties.values();
	}

	/* Typed access to the table */

	protected int getInt(String key, int defaultValue)
	{
		MQTTTypedAttribute attr = (MQTTTypedAttribute)headerProperties.get(key);
		return attr == null ? defaultValue : attr.getIntValue();
	}

	protected byte getByte(String key, byte defaultValue)
	{
		MQTTTypedAttribute attr = (MQTTTypedAttribute)headerProperties.get(key);
		return attr == null ? defaultValue : attr.getByteValue();
	}

	protected short getShort(String key, short defaultValue)
	{
		MQTTTypedAttribute attr = (MQTTTypedAttribute)headerProperties.get(key);
		return attr == null ? defaultValue : attr.getShortValue();
	}

	protected long getLong(String key, long defaultValue)
	{
		MQTTTypedAttribute attr = (MQTTTypedAttribute)headerProperties.get(key);
		return attr == null ? defaultValue : attr.getLongValue();
	}

	protected boolean getBoolean(String key, boolean defaultValue)
	{
		MQTTTypedAttribute attr = (MQTTTypedAttribute)headerProperties.get(key);
		return attr == null ? defaultValue : attr.getBooleanValue();
	}

	protected String getString(String key)
	{
		MQTTTypedAttribute attr = (MQTTTypedAttribute)headerProperties.get(key);
		return attr == null ? null : attr.getStringValue();
	}

	protected int[] getIntArray(String key)
	{
		MQTTTypedAttribute attr = (MQTTTypedAttribute)headerProperties.get(key);
		return attr == null || attr.getIntArrayValue() == null ? new int[0] : attr.getIntArrayValue();
	}

	/**
	 * Puts a String, or removes the key for null.
	 */
	protected void putString(String key, String value)
	{
		if (value == null)
		{
			headerProperties.remove(key);
		}
		else
		{
			headerProperties.put(key, new MQTTTypedAttribute(key, value));
		}
	}

	/**
	 * The destination described by the table, or null when MQTT_DESTINATION_TYPE is absent.
	 */
	protected MQTTDestination readDestination()
	{
		if (!headerProperties.containsKey(DESTINATION_TYPE))
		{
			return null;
		}
		MQTTDestination d = new MQTTDestination();
		d.setDestinationType(getByte(DESTINATION_TYPE, MQTTDestination.TOPIC));
		d.setName(getString(DESTINATION_NAME));
		d.setMessageSelector(getString(SELECTOR));
		d.setDurableSubscription(getString(DURABLE_NAME));
		d.setQoS(getByte(DESTINATION_QOS, (byte) 0));
		d.setDurable(getBoolean(DURABLE, false));
		d.setNoLocal(getBoolean(NO_LOCAL, false));
		return d;
	}

	/**
	 * Replaces the destination attributes of the table by those of d (none for null).
	 */
	protected void writeDestination(MQTTDestination d)
	{
		headerProperties.remove(DESTINATION_TYPE);
		headerProperties.remove(DESTINATION_NAME);
		headerProperties.remove(SELECTOR);
		headerProperties.remove(DURABLE_NAME);
		headerProperties.remove(DESTINATION_QOS);
		headerProperties.remove(DURABLE);
		headerProperties.remove(NO_LOCAL);
		if (d != null)
		{
			headerProperties.put(DESTINATION_TYPE, new MQTTTypedAttribute(DESTINATION_TYPE, d.getDestinationType()));
			putString(DESTINATION_NAME, d.getName());
			putString(SELECTOR, d.getMessageSelector());
			putString(DURABLE_NAME, d.getDurableSubscription());
			headerProperties.put(DESTINATION_QOS, new MQTTTypedAttribute(DESTINATION_QOS, d.getQoS()));
			headerProperties.put(DURABLE, new MQTTTypedAttribute(DURABLE, d.isDurable()));
			headerProperties.put(NO_LOCAL, new MQTTTypedAttribute(NO_LOCAL, d.isNoLocal()));
		}
	}
}
