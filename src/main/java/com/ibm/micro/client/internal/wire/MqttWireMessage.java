/*
 * The base of the client's wire messages. Each stands for one flow of the broker's v4 protocol and
 * is written and read through the v4 flow classes (com.ibm.mqttv4.flows.internal), so its bytes are
 * those the broker's v4 receive module decodes. A message has a message id, which the server echoes
 * in its answer; the id (or, for a message without one, its type) keys the message's token.
 */
package com.ibm.micro.client.internal.wire;

import com.ibm.micro.client.MqttException;
import com.ibm.micro.client.MqttPersistable;
import com.ibm.micro.client.MqttPersistenceException;
import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.mqttv4.encoding.internal.MQTTException;
import com.ibm.mqttv4.flows.internal.MQTTExtendedConfirm;
import com.ibm.mqttv4.flows.internal.MQTTExtendedSend;
import com.ibm.mqttv4.flows.internal.MQTTMessage;

import java.io.EOFException;
import java.io.IOException;

/**
 * A message of the client's protocol.
 */
public abstract class MqttWireMessage
{
	/** v4 flow types (the high nibble of the first byte) */
	public static final byte MESSAGE_TYPE_CONNECT = 1;
	public static final byte MESSAGE_TYPE_DISCONNECT = 2;
	public static final byte MESSAGE_TYPE_SEND = 3;
	public static final byte MESSAGE_TYPE_CONFIRM = 5;
	public static final byte MESSAGE_TYPE_CREATE = 7;
	public static final byte MESSAGE_TYPE_DELETE = 8;
	public static final byte MESSAGE_TYPE_START = 9;
	public static final byte MESSAGE_TYPE_STOP = 10;
	public static final byte MESSAGE_TYPE_ACK = 12;
	public static final byte MESSAGE_TYPE_NACK = 13;

	private byte type;
	private int messageId = 0;

	protected MqttWireMessage(byte type)
	{
		this.type = type;
	}

	/**
	 * The v4 flow type.
	 */
	public byte getType()
	{
		return type;
	}

	/**
	 * 0 while none is given.
	 */
	public int getMessageId()
	{
		return messageId;
	}

	public void setMessageId(int messageId)
	{
		this.messageId = messageId;
	}

	/**
	 * True for a message that needs an id of its own before it is sent.
	 */
	public boolean isMessageIdRequired()
	{
		return true;
	}

	/**
	 * The key of the token of this message's exchange: the message id, or for a message without
	 * one, "t" and its type.
	 */
	public String getKey()
	{
		return keyOf(messageId, type);
	}

	protected static String keyOf(int messageId, byte type)
	{
		return (messageId != 0) ? Integer.toString(messageId) : "t" + type;
	}

	/**
	 * The v4 flow of this message, or null for a message that has no v4 form and so is not sent.
	 */
	protected abstract MQTTMessage toFlow();

	/**
	 * The frame to write, or null when this message is not sent.
	 */
	public byte[] toBytes()
	{
		MQTTMessage flow = toFlow();
		return (flow == null) ? null : flow.toBytes();
	}

	/**
	 * Rebuilds a message that was persisted: a send or a confirm.
	 * @throws MqttException with an EOFException as cause when the entry is truncated
	 */
	public static MqttWireMessage createWireMessage(MqttPersistable persistable) throws MqttException
	{
		byte[] header = persistable.getHeaderBytes();
		byte[] payload = persistable.getPayloadBytes();
		if (header == null || header.length == 0)
		{
			throw new MqttPersistenceException(new EOFException("No header"));
		}
		if (payload == null)
		{
			payload = new byte[0];
		}
		byte[] frame = new byte[header.length + payload.length];
		System.arraycopy(header, 0, frame, 0, header.length);
		System.arraycopy(payload, 0, frame, header.length, payload.length);
		try
		{
			byte type = (byte)((frame[0] >>> 4) & 0x0F);
			if (type == MESSAGE_TYPE_SEND)
			{
				return new MqttSend(new MQTTExtendedSend(new MqttPayload(frame, 0)));
			}
			else if (type == MESSAGE_TYPE_CONFIRM)
			{
				return new MqttConfirm(new MQTTExtendedConfirm(new MqttPayload(frame, 0)));
			}
			throw new MqttPersistenceException(new IOException("Flow type " + type + " is not persisted"));
		}
		catch (MQTTException e)
		{
			throw new MqttPersistenceException(e.getCause() != null ? e.getCause() : e);
		}
	}

	public String toString()
	{
		return MQTTMessage.MESSAGE_TYPES[type] + " id=" + messageId;
	}
}
