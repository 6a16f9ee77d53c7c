/*
 * A positive answer. Its ack type tells the client's state what was answered:
 *   1 a connect; 5 a send (the server holds the message); 6 a confirm (the exchange is complete);
 *   9 a start, 10 a stop (either serves as ping); 7 a create, 8 a delete; 2 a disconnect; 3 a send
 *   of QoS 0, which needs no further step.
 * From the server it is a v4 ACK (type 12) whose request type and message id name the request;
 * the client's comms pick the ack type, since a v4 ACK of a send or confirm means 5 or 6 depending
 * on the QoS of the message (see ClientComms).
 * From the client, MqttAck(MqttSend) takes a delivered message: at QoS 0 a v4 ACK with the
 * delivery's session and consumer (which lets the server deliver the next message), at QoS 1 or 2
 * a v4 CONFIRM committing the receipt in the consumer session (the server then removes the
 * message from its queue, answers with an ACK and delivers the next). An ack of type 6 built by
 * the client ends a received QoS 2 exchange, which v4 has already ended, so it is not sent.
 */
package com.ibm.micro.client.internal.wire;

import com.ibm.mqttv4.flows.internal.MQTTAck;
import com.ibm.mqttv4.flows.internal.MQTTExtendedAck;
import com.ibm.mqttv4.flows.internal.MQTTExtendedConfirm;
import com.ibm.mqttv4.flows.internal.MQTTMessage;

/**
 * An acknowledgement, from the server or from the client.
 */
public class MqttAck extends MqttWireMessage
{
	public static final byte ACK_CONNECT = 1;
	public static final byte ACK_DISCONNECT = 2;
	public static final byte ACK_SEND_QOS0 = 3;
	public static final byte ACK_SEND = 5;
	public static final byte ACK_CONFIRM = 6;
	public static final byte ACK_REGISTER = 7;
	public static final byte ACK_UNREGISTER = 8;
	public static final byte ACK_START = 9;
	public static final byte ACK_STOP = 10;

	private byte ackType;
	private byte requestType = 0;
	private int sessionId = 0;
	/** The delivered message this client acknowledges */
	private MqttSend received = null;

	/**
	 * The client's acknowledgement of a delivered message.
	 */
	public MqttAck(MqttSend received)
	{
		super(MESSAGE_TYPE_ACK);
		this.ackType = ACK_SEND;
		this.received = received;
		setMessageId(received.getMessageId());
	}

	/**
	 * An acknowledgement of the given type; the message id is set after.
	 */
	public MqttAck(byte ackType)
	{
		super(MESSAGE_TYPE_ACK);
		this.ackType = ackType;
	}

	/**
	 * A v4 ACK from the server, taken as the given ack type.
	 */
	public MqttAck(byte ackType, MQTTAck flow)
	{
		super(MESSAGE_TYPE_ACK);
		this.ackType = ackType;
		this.requestType = flow.getRequestType();
		this.sessionId = flow.getSessionID();
		setMessageId(flow.getMessageID());
	}

	public byte getAckType()
	{
		return ackType;
	}

	/**
	 * The v4 type of the request a server ACK answers; 0 for the client's own.
	 */
	public byte getRequestType()
	{
		return requestType;
	}

	public int getSessionId()
	{
		return sessionId;
	}

	public boolean isMessageIdRequired()
	{
		return false;
	}

	/**
	 * The key of the token of the request answered.
	 */
	public String getKey()
	{
		return keyOf(getMessageId(), requestType);
	}

	protected MQTTMessage toFlow()
	{
		if (received == null)
		{
			return null;
		}
		if (received.getMessage().getQos() == 0)
		{
			MQTTExtendedAck ack = new MQTTExtendedAck(received.toFlow());
			ack.setSessionID(received.getSessionId());
			ack.setResourceID(received.getResourceId());
			return ack;
		}
		MQTTExtendedConfirm confirm = new MQTTExtendedConfirm();
		confirm.setMessageID(getMessageId());
		confirm.setResourceID(received.getSessionId());
		confirm.setReceivedMessageIDs(new int[] {getMessageId()});
		return confirm;
	}

	public String toString()
	{
		return super.toString() + " ackType=" + ackType;
	}
}
