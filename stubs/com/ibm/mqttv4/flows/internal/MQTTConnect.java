/*
 * Stand-in for the outside v4 wire library (com.ibm.mqttv4.flows.internal), written from its
 * callers: CONNECT (type 1): the first flow of a client, with its connect details and its\n * client type and version.
 */
package com.ibm.mqttv4.flows.internal;

import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;
import com.ibm.mqttv4.encoding.internal.MQTTTypedAttribute;
import com.ibm.mqttv4.types.internal.MQTTConnectContext;

/**
 * CONNECT: protocol name and version (before the attribute table, where MQTT 3.1 has them), then
 * the context fields (MQTT_CLIENT_ID, MQTT_USERNAME, MQTT_PASSWORD, MQTT_KEEP_ALIVE in ms,
 * MQTT_DISCONNECT_EXISTING, and for a will MQTT_WILL_TOPIC, MQTT_WILL_QOS, MQTT_WILL_RETAINED,
 * MQTT_WILL_MESSAGE) and MQTT_CLIENT_TYPE and MQTT_CLIENT_VERSION.
 */
public class MQTTConnect extends MQTTMessage
{
	/** Protocol version of this protocol */
	public static final byte PROTOCOL_VERSION = 4;

	/** Protocol name sent by convention */
	public static final String PROTOCOL_NAME = "MQIsdp";

	/** Read from the flow when decoded; written back into it by getHeader */
	private MQTTConnectContext context;

	/**
	 * A CONNECT for the given details.
	 */
	public MQTTConnect(MQTTConnectContext context)
	{
		super(CONNECT);
		this.context = context;
	}

	public MQTTConnect(MqttPayload frame) throws MQTTException
	{
		super(frame);
		context = new MQTTConnectContext();
		context.setProtocolName(protocolName);
		context.setProtocolVersion(protocolVersion);
		context.setClientId(getString(CLIENT_ID));
		context.setUsername(getString(USERNAME));
		context.setPassword(getString(PASSWORD));
		context.setKeepAlive(getInt(KEEP_ALIVE, 0));
		context.setDisconnectExisting(getBoolean(DISCONNECT_EXISTING, false));
		if (headerProperties.containsKey(WILL_TOPIC))
		{
			context.setWill(getString(WILL_TOPIC), getByte(WILL_QOS, (byte) 0), getBoolean(WILL_RETAINED, false), getString(WILL_MESSAGE));
		}
	}

	/** The connect details; the same object on every call */
	public MQTTConnectContext getConnectContext()
	{
		return context;
	}

	/** The client type, or null when the client sent none */
	public String getClientType()
	{
		return getString(CLIENT_TYPE);
	}

	public void setClientType(String clientType)
	{
		putString(CLIENT_TYPE, clientType);
	}

	/** The client version, or null when the client sent none */
	public String getClientVersion()
	{
		return getString(CLIENT_VERSION);
	}

	public void setClientVersion(String clientVersion)
	{
		putString(CLIENT_VERSION, clientVersion);
	}

	protected void writeFields()
	{
		protocolName = context.getProtocolName() == null ? new byte[0] : context.getProtocolName();
		protocolVersion = context.getProtocolVersion();
		putString(CLIENT_ID, context.getClientId());
		putString(USERNAME, context.getUsername());
		putString(PASSWORD, context.getPassword());
		headerProperties.put(KEEP_ALIVE, new MQTTTypedAttribute(KEEP_ALIVE, context.getKeepAlive(), false));
		headerProperties.put(DISCONNECT_EXISTING, new MQTTTypedAttribute(DISCONNECT_EXISTING, context.isDisconnectExisting()));
		headerProperties.remove(WILL_TOPIC);
		headerProperties.remove(WILL_QOS);
		headerProperties.remove(WILL_RETAINED);
		headerProperties.remove(WILL_MESSAGE);
		if (context.isWill())
		{
			// The will topic must be present: its presence is what marks a will
			headerProperties.put(WILL_TOPIC, new MQTTTypedAttribute(WILL_TOPIC, context.getWillTopic()));
			headerProperties.put(WILL_QOS, new MQTTTypedAttribute(WILL_QOS, (byte) context.getWillQoS()));
			headerProperties.put(WILL_RETAINED, new MQTTTypedAttribute(WILL_RETAINED, context.isWillRetained()));
			putString(WILL_MESSAGE, context.getWillMessage());
		}
	}
}
