/*
 * A negative answer from the server: a v4 NACK (type 13) with the request's message id and type
 * and a reason code (for example 4 too big, 6 not authorised, 100 no session, 204 login failed,
 * 300 send failed, 302 queue not found, 303 queue full, 400 commit failed). Its nack type follows
 * the ack types of MqttAck: 5 a refused send, 6 a refused confirm, and so on.
 */
package com.ibm.micro.client.internal.wire;

import com.ibm.mqttv4.flows.internal.MQTTMessage;
import com.ibm.mqttv4.flows.internal.MQTTNack;

/**
 * A refusal from the server.
 */
public class MqttNack extends MqttWireMessage
{
	private byte nackType;
	private byte requestType;
	private int reasonCode;

	/**
	 * A v4 NACK taken as the given nack type.
	 */
	public MqttNack(byte nackType, MQTTNack flow)
	{
		super(MESSAGE_TYPE_NACK);
		this.nackType = nackType;
		this.requestType = flow.getRequestType();
		this.reasonCode = flow.getReasonCode();
		setMessageId(flow.getMessageID());
	}

	public byte getNackType()
	{
		return nackType;
	}

	public byte getRequestType()
	{
		return requestType;
	}

	public int getReasonCode()
	{
		return reasonCode;
	}

	public boolean isMessageIdRequired()
	{
		return false;
	}

	public String getKey()
	{
		return keyOf(getMessageId(), requestType);
	}

	/**
	 * Never sent by the client.
	 */
	protected MQTTMessage toFlow()
	{
		return null;
	}

	public String toString()
	{
		return super.toString() + " nackType=" + nackType + " reason=" + reasonCode;
	}
}
