/*
 * The token of one exchange with the server (a send, a connect, a create, a ping). Whoever waits
 * on it is woken when the answer arrives (notifyReceived) or the exchange fails
 * (notifyException); an answer that is a nack fails it with the nack's reason.
 */
package com.ibm.micro.client.internal;

import com.ibm.micro.client.MqttDeliveryToken;
import com.ibm.micro.client.MqttException;
import com.ibm.micro.client.internal.wire.MqttNack;
import com.ibm.micro.client.internal.wire.MqttWireMessage;

/**
 * The client's delivery token.
 */
public class MqttDeliveryTokenImpl implements MqttDeliveryToken
{
	private MqttWireMessage message;
	private boolean sent = false;
	private boolean completed = false;
	private MqttException exception = null;
	private MqttWireMessage response = null;

	public MqttDeliveryTokenImpl(MqttWireMessage message)
	{
		this.message = message;
	}

	public MqttWireMessage getWireMessage()
	{
		return message;
	}

	/**
	 * The message has been written to the network.
	 */
	public synchronized void notifySent()
	{
		sent = true;
		notifyAll();
	}

	/**
	 * The exchange has ended with this answer (null for a QoS 0 send, which has none); a nack
	 * fails it.
	 */
	public synchronized void notifyReceived(MqttWireMessage response)
	{
		if (!completed)
		{
			this.response = response;
			if (response instanceof MqttNack)
			{
				exception = ExceptionHelper.createMqttException(((MqttNack)response).getReasonCode());
			}
			completed = true;
		}
		notifyAll();
	}

	/**
	 * The exchange has failed.
	 */
	public synchronized void notifyException(MqttException exception)
	{
		if (!completed)
		{
			this.exception = exception;
			completed = true;
		}
		notifyAll();
	}

	/**
	 * The answer, or null.
	 */
	public synchronized MqttWireMessage getResponse()
	{
		return response;
	}

	public synchronized MqttException getException()
	{
		return exception;
	}

	public synchronized boolean isComplete()
	{
		return completed;
	}

	public synchronized String toString()
	{
		return "token " + message + (completed ? " complete" : (sent ? " sent" : " queued"));
	}

	public synchronized void waitForCompletion() throws MqttException
	{
		while (!completed)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				throw ExceptionHelper.createMqttException(e);
			}
		}
		if (exception != null)
		{
			throw exception;
		}
	}
}
