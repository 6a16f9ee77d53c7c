/*
 * A message the server delivered to the client (or that the client read back from persistence),
 * with the message id it came under. Its body stays as it arrived and is read on demand, so a body
 * that is not what its payload type says fails only the call that reads it.
 */
package com.ibm.micro.client.internal.wire;

import com.ibm.micro.client.MqttException;
import com.ibm.micro.client.MqttMessage;
import com.ibm.micro.client.MqttProperties;
import com.ibm.mqttv4.encoding.internal.MQTTTypedAttributeEncoder;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * A delivered message and its message id.
 */
public class MqttReceivedMessage extends MqttMessage
{
	private int messageId;
	private byte payloadType;
	private byte[] body;

	/**
	 * A message with the given payload type (0 none, 1 bytes, 2 text in UTF-8, 3 map as an
	 * attribute table) and body bytes.
	 */
	public MqttReceivedMessage(int messageId, byte payloadType, byte[] body)
	{
		super();
		this.messageId = messageId;
		this.payloadType = payloadType;
		this.body = body;
	}

	public int getMessageId()
	{
		return messageId;
	}

	public byte getPayloadType()
	{
		return payloadType;
	}

	/**
	 * The body as it arrived.
	 */
	public byte[] getBody()
	{
		return body;
	}

	public byte[] getBytesPayload() throws MqttException
	{
		return (payloadType == PAYLOAD_MAP) ? null : body;
	}

	public String getStringPayload() throws MqttException
	{
		if (payloadType != PAYLOAD_STRING && payloadType != PAYLOAD_BYTES)
		{
			return null;
		}
		try
		{
			return new String(body, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new MqttException(e);
		}
	}

	public MqttProperties getMapPayload() throws MqttException
	{
		if (payloadType != PAYLOAD_MAP)
		{
			return null;
		}
		try
		{
			MqttProperties map = new MqttProperties();
			map.putAll(MQTTTypedAttributeEncoder.convertFromTypedAttributeValues(
					MQTTTypedAttributeEncoder.decodeAttributes(new DataInputStream(new ByteArrayInputStream(body)))));
			return map;
		}
		catch (IOException e)
		{
			throw new MqttException(MqttException.REASON_CODE_INVALID_MESSAGE, e);
		}
	}
}
