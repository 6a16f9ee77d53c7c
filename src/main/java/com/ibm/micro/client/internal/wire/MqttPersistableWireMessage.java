/*
 * A wire message the client keeps in its persistence store while its exchange is open (a send, a
 * confirm). It is stored as its v4 frame, split into header and payload.
 */
package com.ibm.micro.client.internal.wire;

import com.ibm.micro.client.MqttPersistable;
import com.ibm.micro.client.MqttPersistenceException;
import com.ibm.mqttclient.utils.MqttPayload;

/**
 * A wire message that is also a persistence entry.
 */
public abstract class MqttPersistableWireMessage extends MqttWireMessage implements MqttPersistable
{
	protected MqttPersistableWireMessage(byte type)
	{
		super(type);
	}

	public byte[] getHeaderBytes() throws MqttPersistenceException
	{
		return toFlow().getHeader();
	}

	public byte[] getPayloadBytes() throws MqttPersistenceException
	{
		MqttPayload payload = toFlow().getPayload();
		byte[] bytes = new byte[payload.payload.length - payload.offset];
		System.arraycopy(payload.payload, payload.offset, bytes, 0, bytes.length);
		return bytes;
	}
}
