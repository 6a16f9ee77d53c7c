/*
 * Carries what the sessions of a v4 client produce back to that client. Replies to requests the
 * receive module parked (stop, get, and consumer, producer and session deletes) are found again
 * with getOriginatingMessage and answered with an ack. Messages are delivered as SEND flows from
 * the broker, carrying the consumer's session ID, the consumer ID as resource ID, and a message ID
 * the session handed out, which the client later names in its confirm. Get timeouts and the
 * message-available callbacks of consumers are run on the stack's dispatcher, as timer events of
 * the client's protocol module, so a consumer is never driven from inside another client's commit
 * nor beside the client's own packets.
 */
package com.ibm.micro.internal.clients.mqtt.v4;

import com.ibm.micro.eventlog.common.IComponentLog;
import com.ibm.micro.internal.clients.persistence.ManagedMessage;
import com.ibm.micro.spi.BrokerComponentException;
import com.ibm.micro.spi.Message;
import com.ibm.micro.spi.MessageConsumer;
import com.ibm.micro.spi.MessageDispatcher;
import com.ibm.micro.spi.MessageProperties;
import com.ibm.micro.spi.PayloadBuffer;
import com.ibm.micro.spi.QueuedMessage;
import com.ibm.mqttdirect.core.IDispatcher;
import com.ibm.mqttv4.flows.internal.MQTTAck;
import com.ibm.mqttv4.flows.internal.MQTTMessage;
import com.ibm.mqttv4.flows.internal.MQTTSend;

/**
 * Message dispatcher of a v4 client: replies and deliveries through the v4 send module
 *
 */
public class MessageDispatcherProvider implements MessageDispatcher
{
	private MQTTV4SendModule sendModule = null;
	private MQTTV4ReceiveModule receiveModule = null;
	private IDispatcher dispatcher = null;
	private IComponentLog log = null;

	public MessageDispatcherProvider(MQTTV4SendModule sendModule, MQTTV4ReceiveModule receiveModule, IDispatcher dispatcher, IComponentLog log)
	{
		this.sendModule = sendModule;
		this.receiveModule = receiveModule;
		this.dispatcher = dispatcher;
		this.log = log;
	}

	/**
	 * Acks a parked request: a stop, or a consumer, producer or session delete. A request that is
	 * no longer parked (already answered, or not a client request) gets nothing.
	 */
	public void sendReply(int msgId)
	{
		MQTTMessage request = receiveModule.getOriginatingMessage(msgId);
		if (request != null)
		{
			MQTTAck ack = new MQTTAck(request);
			if (request.isSessionIDSet())
			{
				ack.setSessionID(request.getSessionID());
			}
			sendModule.handleSend(ack);
		}
	}

	/**
	 * Acks a parked get that is answered without messages.
	 */
	public void sendReply(int sessionId, int msgId)
	{
		sendReply(sessionId, msgId, new Message[0], new int[0]);
	}

	/**
	 * Answers a parked get: each message as a SEND for the consumer the get named, then the ack.
	 */
	public void sendReply(int sessionId, int msgId, Message[] messages, int[] messageIds)
	{
		MQTTMessage request = receiveModule.getOriginatingMessage(msgId);
		if (request != null)
		{
			for (int i = 0; i < messages.length; i++)
			{
				sendReply(messages[i], messageIds[i], sessionId, request.getResourceID());
			}
			MQTTAck ack = new MQTTAck(request);
			ack.setSessionID(sessionId);
			ack.setResourceID(request.getResourceID());
			sendModule.handleSend(ack);
		}
	}

	/**
	 * Delivers one message to a consumer as a SEND flow.
	 */
	public void sendReply(Message message, int messageId, int sessionId, int consumerId)
	{
		ManagedMessage m = (ManagedMessage)message;
		MQTTSend send = new MQTTSend();
		try
		{
			// The message's own properties first, so the fields below replace any the sender's
			// flow left among them (its session and producer IDs, for example)
			MessageProperties props = m.getProperties();
			if (props != null)
			{
				send.getHeaderProperties().putAll(props.getPropertiesCanonicalForm());
			}
			send.setMessageID(messageId);
			send.setSessionID(sessionId);
			send.setResourceID(consumerId);
			send.setDestinationType((byte)(m instanceof QueuedMessage ? 1 : 0));
			send.setDestinationName(m.getDestination());
			send.setQoS(m.getQos());
			send.setRetained(m.isRetained());
			send.setPriority(m.getPriority());
			if (m.getExpiry() != -1)
			{
				send.setExpiry(m.getExpiry());
			}
			PayloadBuffer payload = m.getPayload();
			if (payload != null && payload.payload != null)
			{
				send.setPayload(payload.payload, payload.offset);
			}
		}
		catch (BrokerComponentException e)
		{
			log.ffdc(e, false);
			return;
		}
		sendModule.handleSend(send);
	}

	/**
	 * Starts a one-off timer that ends the consumer's waiting get.
	 */
	public int addTimer(MessageConsumer consumer, long timeout)
	{
		return sendModule.addTimer((int)timeout, new ConsumerEvent(consumer, true));
	}

	public void removeTimer(int timerId)
	{
		dispatcher.removeTimer(timerId);
	}

	/**
	 * A message is available to the consumer; it is offered one on the dispatcher.
	 */
	public void callbackMessageConsumer(MessageConsumer consumer)
	{
		sendModule.addTimer(0, new ConsumerEvent(consumer, false));
	}

	/**
	 * What a timer runs for a consumer: the end of its get's wait, or its message callback.
	 */
	private static class ConsumerEvent implements Runnable
	{
		private MessageConsumer consumer;
		private boolean timedOut;

		private ConsumerEvent(MessageConsumer consumer, boolean timedOut)
		{
			this.consumer = consumer;
			this.timedOut = timedOut;
		}

		public void run()
		{
			if (timedOut)
			{
				consumer.dispatchTimedOut();
			}
			else
			{
				consumer.newMessageAvailable();
			}
		}
	}
}
