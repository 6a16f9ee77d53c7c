/*
 * A message on its way to a topic or queue: from the client to the server (v4 SEND in one of the
 * client's sessions, resource 0 = the session's default producer for the destination), or from
 * the server to the client (a SEND whose session and resource are the client's consumer session
 * and consumer). The v4 SEND carries QoS and retained in its fixed header, the destination, the
 * priority and expiry as header fields, and next to them the message's properties, its
 * application fields and its payload type:
 *   MQTT_PAYLOAD_TYPE byte (0 none, 1 bytes, 2 text, 3 map), MQTT_APP_CORRELATION_ID,
 *   MQTT_APP_MESSAGE_ID String, MQTT_APP_REPLY_NAME String with MQTT_APP_REPLY_TYPE byte (0 topic,
 *   1 queue), MQTT_APP_TIMESTAMP long; user properties under their own names.
 * The payload is the body: the bytes; the text in UTF-8; a map as an attribute table (the layout
 * of com.ibm.mqttv4.encoding.internal.MQTTTypedAttributeEncoder).
 */
package com.ibm.micro.client.internal.wire;

import com.ibm.micro.client.MqttException;
import com.ibm.micro.client.MqttMessage;
import com.ibm.micro.client.MqttProperties;
import com.ibm.micro.client.MqttQueue;
import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTTypedAttribute;
import com.ibm.mqttv4.encoding.internal.MQTTTypedAttributeEncoder;
import com.ibm.mqttv4.flows.internal.MQTTExtendedSend;
import com.ibm.mqttv4.flows.internal.MQTTMessage;
import com.ibm.mqttv4.flows.internal.MQTTSend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A message sent to, or delivered from, a topic (destination type 0) or queue (1).
 */
public class MqttSend extends MqttPersistableWireMessage
{
	public static final String PAYLOAD_TYPE = "MQTT_PAYLOAD_TYPE";
	public static final String APP_CORRELATION_ID = "MQTT_APP_CORRELATION_ID";
	public static final String APP_MESSAGE_ID = "MQTT_APP_MESSAGE_ID";
	public static final String APP_REPLY_NAME = "MQTT_APP_REPLY_NAME";
	public static final String APP_REPLY_TYPE = "MQTT_APP_REPLY_TYPE";
	public static final String APP_TIMESTAMP = "MQTT_APP_TIMESTAMP";

	/** Header fields that are not message properties */
	private static final String[] HEADER_KEYS = {
		MQTTMessage.MESSAGE_ID, MQTTMessage.SESSION_ID, MQTTMessage.RESOURCE_ID, MQTTMessage.DESTINATION_TYPE,
		MQTTMessage.DESTINATION_NAME, MQTTMessage.PRIORITY, MQTTMessage.EXPIRY, PAYLOAD_TYPE, APP_CORRELATION_ID,
		APP_MESSAGE_ID, APP_REPLY_NAME, APP_REPLY_TYPE, APP_TIMESTAMP
	};

	private MqttMessage message;
	private byte destinationType;
	private String destinationName;
	private int sessionId = 0;
	private int resourceId = 0;
	/** A delivered message's reply-to destination, until the client resolves it */
	private String replyToName = null;
	private byte replyToType = 0;

	/**
	 * A message to send to a destination of type 0 (topic) or 1 (queue).
	 */
	public MqttSend(byte destinationType, String destinationName, MqttMessage message)
	{
		super(MESSAGE_TYPE_SEND);
		this.destinationType = destinationType;
		this.destinationName = destinationName;
		this.message = message;
	}

	/**
	 * A SEND read from the wire or from persistence; its message is a MqttReceivedMessage.
	 */
	public MqttSend(MQTTSend flow)
	{
		super(MESSAGE_TYPE_SEND);
		setMessageId(flow.getMessageID());
		sessionId = flow.getSessionID();
		resourceId = flow.getResourceID();
		destinationType = flow.getDestinationType();
		destinationName = flow.getDestinationName();

		Hashtable attrs = flow.getHeaderProperties();
		byte payloadType = MqttMessage.PAYLOAD_BYTES;
		MQTTTypedAttribute type = (MQTTTypedAttribute)attrs.get(PAYLOAD_TYPE);
		if (type != null && type.getType() == MQTTTypedAttribute.TYPE_BYTE && !type.isArray())
		{
			payloadType = type.getByteValue();
		}
		MqttPayload body = flow.getPayload();
		byte[] bytes = new byte[body.payload.length - body.offset];
		System.arraycopy(body.payload, body.offset, bytes, 0, bytes.length);
		if (payloadType < MqttMessage.PAYLOAD_EMPTY || payloadType > MqttMessage.PAYLOAD_MAP)
		{
			// Other kinds of body (a JMS stream or object) reach this client as bytes
			payloadType = MqttMessage.PAYLOAD_BYTES;
		}
		MqttReceivedMessage received = new MqttReceivedMessage(flow.getMessageID(), payloadType, bytes);
		received.setQos(flow.getQoS());
		received.setRetained(flow.isRetained());
		received.setPriority(flow.getPriority());
		if (flow.isExpirySet())
		{
			received.setExpiry(flow.getExpiry());
		}
		received.setAppCorrelationId(stringAttr(attrs, APP_CORRELATION_ID));
		received.setAppMessageId(stringAttr(attrs, APP_MESSAGE_ID));
		MQTTTypedAttribute timestamp = (MQTTTypedAttribute)attrs.get(APP_TIMESTAMP);
		if (timestamp != null && timestamp.getType() == MQTTTypedAttribute.TYPE_LONG && !timestamp.isArray())
		{
			received.setAppTimestamp(timestamp.getLongValue());
		}
		replyToName = stringAttr(attrs, APP_REPLY_NAME);
		MQTTTypedAttribute replyType = (MQTTTypedAttribute)attrs.get(APP_REPLY_TYPE);
		if (replyType != null && replyType.getType() == MQTTTypedAttribute.TYPE_BYTE && !replyType.isArray())
		{
			replyToType = replyType.getByteValue();
		}

		Hashtable user = (Hashtable)attrs.clone();
		for (int i = 0; i < HEADER_KEYS.length; i++)
		{
			user.remove(HEADER_KEYS[i]);
		}
		MqttProperties properties = new MqttProperties();
		properties.putAll(MQTTTypedAttributeEncoder.convertFromTypedAttributeValues(user));
		received.setProperties(properties);
		message = received;
	}

	private static String stringAttr(Hashtable attrs, String key)
	{
		MQTTTypedAttribute attr = (MQTTTypedAttribute)attrs.get(key);
		if (attr != null && attr.getType() == MQTTTypedAttribute.TYPE_STRING && !attr.isArray())
		{
			return attr.getStringValue();
		}
		return null;
	}

	public MqttMessage getMessage()
	{
		return message;
	}

	/**
	 * 0 topic, 1 queue.
	 */
	public byte getDestinationType()
	{
		return destinationType;
	}

	public void setDestinationType(byte destinationType)
	{
		this.destinationType = destinationType;
	}

	/**
	 * The topic or queue; for a delivered message, null when the server did not name it.
	 */
	public String getDestinationName()
	{
		return destinationName;
	}

	public void setDestinationName(String destinationName)
	{
		this.destinationName = destinationName;
	}

	/**
	 * For a delivered message that does not name its destination, the id of the consumer it was
	 * delivered to, which stands for the destination; otherwise -1.
	 */
	public int getDestinationId()
	{
		return (destinationName == null && resourceId != 0) ? resourceId : -1;
	}

	public int getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(int sessionId)
	{
		this.sessionId = sessionId;
	}

	/**
	 * The producer (0 = default) of a sent message, the consumer of a delivered one.
	 */
	public int getResourceId()
	{
		return resourceId;
	}

	/**
	 * The name of a delivered message's reply-to destination, or null.
	 */
	public String getReplyToName()
	{
		return replyToName;
	}

	/**
	 * 0 topic, 1 queue.
	 */
	public byte getReplyToType()
	{
		return replyToType;
	}

	protected MQTTMessage toFlow()
	{
		MQTTExtendedSend flow = new MQTTExtendedSend();
		Hashtable attrs = flow.getHeaderProperties();
		// Properties first, so that a header field of the same name replaces one
		attrs.putAll(MQTTTypedAttributeEncoder.convertToTypedAttributeValues(message.getProperties()));
		flow.setMessageID(getMessageId());
		flow.setSessionID(sessionId);
		flow.setResourceID(resourceId);
		flow.setDestinationType(destinationType);
		flow.setDestinationName(destinationName);
		flow.setQoS(message.getQos());
		flow.setRetained(message.isRetained());
		flow.setPriority(message.getPriority());
		if (message.getExpiry() != 0)
		{
			flow.setExpiry(message.getExpiry());
		}
		attrs.put(PAYLOAD_TYPE, new MQTTTypedAttribute(PAYLOAD_TYPE, message.getPayloadType()));
		putString(attrs, APP_CORRELATION_ID, message.getAppCorrelationId());
		putString(attrs, APP_MESSAGE_ID, message.getAppMessageId());
		if (message.getAppReplyToDestination() != null)
		{
			putString(attrs, APP_REPLY_NAME, message.getAppReplyToDestination().getName());
			attrs.put(APP_REPLY_TYPE, new MQTTTypedAttribute(APP_REPLY_TYPE,
					(byte)((message.getAppReplyToDestination() instanceof MqttQueue) ? 1 : 0)));
		}
		else if (replyToName != null)
		{
			putString(attrs, APP_REPLY_NAME, replyToName);
			attrs.put(APP_REPLY_TYPE, new MQTTTypedAttribute(APP_REPLY_TYPE, replyToType));
		}
		if (message.getAppTimestamp() != 0)
		{
			attrs.put(APP_TIMESTAMP, new MQTTTypedAttribute(APP_TIMESTAMP, message.getAppTimestamp()));
		}
		byte[] body = encodeBody(message);
		flow.setPayload(body, 0);
		return flow;
	}

	private static void putString(Hashtable attrs, String key, String value)
	{
		if (value != null)
		{
			attrs.put(key, new MQTTTypedAttribute(key, value));
		}
	}

	private static byte[] encodeBody(MqttMessage message)
	{
		if (message instanceof MqttReceivedMessage)
		{
			return ((MqttReceivedMessage)message).getBody();
		}
		try
		{
			switch (message.getPayloadType())
			{
			case MqttMessage.PAYLOAD_BYTES:
				return message.getBytesPayload();
			case MqttMessage.PAYLOAD_STRING:
				return message.getStringPayload() == null ? new byte[0] : message.getStringPayload().getBytes("UTF-8");
			case MqttMessage.PAYLOAD_MAP:
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				Hashtable map = (message.getMapPayload() == null) ? new Hashtable() : message.getMapPayload();
				MQTTTypedAttributeEncoder.encodeAttributes(out, MQTTTypedAttributeEncoder.convertToTypedAttributeValues(map));
				out.flush();
				return bytes.toByteArray();
			default:
				return new byte[0];
			}
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e.toString());
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("Map body cannot be encoded: " + e.getMessage());
		}
		catch (MqttException e)
		{
			// Only an arrived message reads its body lazily, and that one is handled above
			throw new IllegalStateException(e.toString());
		}
	}

	public String toString()
	{
		return super.toString() + " " + (destinationType == 1 ? "queue:" : "topic:") + destinationName + " " + message;
	}
}
