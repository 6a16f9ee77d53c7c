/*
 * The tokens of the exchanges in progress, keyed as each message gives it (its message id, or its
 * type for one without an id). A confirm has the id of its send, so it shares the send's token;
 * answers find their token under the request's key.
 */
package com.ibm.micro.client.internal;

import com.ibm.micro.client.MqttException;
import com.ibm.micro.client.internal.wire.MqttAck;
import com.ibm.micro.client.internal.wire.MqttNack;
import com.ibm.micro.client.internal.wire.MqttSend;
import com.ibm.micro.client.internal.wire.MqttWireMessage;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The token table of a connection.
 */
public class CommsTokenStore
{
	private Hashtable tokens = new Hashtable();

	public CommsTokenStore()
	{
	}

	/**
	 * The token of the message's exchange: the one already held under its key, or a new one.
	 */
	public synchronized MqttDeliveryTokenImpl saveToken(MqttWireMessage message)
	{
		MqttDeliveryTokenImpl token = (MqttDeliveryTokenImpl)tokens.get(message.getKey());
		if (token == null)
		{
			token = new MqttDeliveryTokenImpl(message);
			tokens.put(message.getKey(), token);
		}
		return token;
	}

	/**
	 * A token for a send read back from persistence.
	 */
	public MqttDeliveryTokenImpl restoreToken(MqttSend message)
	{
		return saveToken(message);
	}

	/**
	 * The token under the message's key, or null.
	 */
	public synchronized MqttDeliveryTokenImpl getToken(MqttWireMessage message)
	{
		return (MqttDeliveryTokenImpl)tokens.get(message.getKey());
	}

	public synchronized MqttDeliveryTokenImpl removeToken(MqttWireMessage message)
	{
		return (MqttDeliveryTokenImpl)tokens.remove(message.getKey());
	}

	/**
	 * Wakes the waiters of the exchange the ack answers.
	 */
	public void responseReceived(MqttAck ack)
	{
		MqttDeliveryTokenImpl token = getToken(ack);
		if (token != null)
		{
			token.notifyReceived(ack);
		}
	}

	/**
	 * Fails the exchange the nack answers with the nack's reason.
	 */
	public void responseReceived(MqttNack nack)
	{
		MqttDeliveryTokenImpl token = getToken(nack);
		if (token != null)
		{
			token.notifyReceived(nack);
		}
	}

	/**
	 * No answer will come any more: every token is failed with the reason and dropped.
	 */
	public synchronized void noMoreResponses(MqttException reason)
	{
		Enumeration e = tokens.elements();
		while (e.hasMoreElements())
		{
			((MqttDeliveryTokenImpl)e.nextElement()).notifyException(reason);
		}
		tokens.clear();
	}
}
