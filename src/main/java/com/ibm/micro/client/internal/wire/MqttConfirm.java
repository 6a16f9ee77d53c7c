/*
 * The second step of a QoS 2 exchange.
 * From the client (after the server acknowledged a QoS 2 send): a v4 CONFIRM that commits the
 * message in the session it was sent in, so the server publishes or queues it; the message id is
 * the send's. The comms set the session when they write it.
 * From the server: the release of a message delivered to the client at QoS 2, which the client
 * may now hand to the application. v4 gives it as the ACK of the client's CONFIRM of that
 * delivery (see MqttAck); the comms turn that ACK into this message.
 */
package com.ibm.micro.client.internal.wire;

import com.ibm.mqttv4.flows.internal.MQTTConfirm;
import com.ibm.mqttv4.flows.internal.MQTTExtendedConfirm;
import com.ibm.mqttv4.flows.internal.MQTTMessage;

/**
 * A confirm (commit) of one message.
 */
public class MqttConfirm extends MqttPersistableWireMessage
{
	private int sessionId = 0;

	/**
	 * The client's confirm of a send the server acknowledged.
	 */
	public MqttConfirm(MqttAck ack)
	{
		super(MESSAGE_TYPE_CONFIRM);
		setMessageId(ack.getMessageId());
	}

	/**
	 * The server's release of the delivered message with this id.
	 */
	public MqttConfirm(int messageId)
	{
		super(MESSAGE_TYPE_CONFIRM);
		setMessageId(messageId);
	}

	/**
	 * A confirm read back from persistence.
	 */
	public MqttConfirm(MQTTConfirm flow)
	{
		super(MESSAGE_TYPE_CONFIRM);
		setMessageId(flow.getMessageID());
		sessionId = flow.getResourceID();
	}

	public int getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(int sessionId)
	{
		this.sessionId = sessionId;
	}

	protected MQTTMessage toFlow()
	{
		MQTTExtendedConfirm flow = new MQTTExtendedConfirm();
		flow.setMessageID(getMessageId());
		flow.setResourceID(sessionId);
		flow.setSentMessageIDs(new int[] {getMessageId()});
		return flow;
	}
}
