/*
 * The first flow of a connection: a v4 CONNECT with protocol name "MQIsdp" and version 4 (which
 * tells the server it is not an MQTT 3.1 client), the client id, credentials, keep-alive in
 * milliseconds, the will, and a request to drop an older connection of the same client id.
 */
package com.ibm.micro.client.internal.wire;

import com.ibm.micro.client.MqttConnectOptions;
import com.ibm.mqttv4.flows.internal.MQTTConnect;
import com.ibm.mqttv4.flows.internal.MQTTMessage;
import com.ibm.mqttv4.types.internal.MQTTConnectContext;

/**
 * A connect.
 */
public class MqttConnect extends MqttWireMessage
{
	private String clientId;
	private MqttConnectOptions options;

	public MqttConnect(String clientId, MqttConnectOptions options)
	{
		super(MESSAGE_TYPE_CONNECT);
		this.clientId = clientId;
		this.options = options;
	}

	public MqttConnectOptions getOptions()
	{
		return options;
	}

	public boolean isMessageIdRequired()
	{
		return false;
	}

	protected MQTTMessage toFlow()
	{
		MQTTConnectContext context = new MQTTConnectContext();
		context.setProtocolName(MQTTConnect.PROTOCOL_NAME.getBytes());
		context.setProtocolVersion(MQTTConnect.PROTOCOL_VERSION);
		context.setClientId(clientId);
		context.setUsername(options.getUserName());
		if (options.getPassword() != null)
		{
			context.setPassword(new String(options.getPassword()));
		}
		context.setKeepAlive(options.getKeepAliveInterval() * 1000);
		context.setDisconnectExisting(true);
		if (options.getWillDestination() != null)
		{
			context.setWill(options.getWillDestination().getName(), options.getWillQos(), options.isWillRetained(), options.getWillMessage());
		}
		MQTTConnect flow = new MQTTConnect(context);
		flow.setMessageID(getMessageId());
		return flow;
	}
}
