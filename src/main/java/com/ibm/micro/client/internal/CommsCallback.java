/*
 * Hands the client's events to the application's MqttCallback on a thread of its own, so that the
 * application may block, send or wait on tokens without holding up the thread that reads from the
 * network. After the application has taken an arrived message, it finishes the receipt: a QoS 2
 * message is dropped from persistence (the server released it before delivery), a QoS 0 or 1
 * message is acknowledged to the server, which then lets the next one come. If the application
 * throws, the connection is closed and the server keeps what was not acknowledged.
 */
package com.ibm.micro.client.internal;

import com.ibm.micro.client.MqttCallback;
import com.ibm.micro.client.MqttClient;
import com.ibm.micro.client.MqttDeliveryToken;
import com.ibm.micro.client.MqttDestination;
import com.ibm.micro.client.MqttException;
import com.ibm.micro.client.MqttMessage;
import com.ibm.micro.client.internal.wire.MqttAck;
import com.ibm.micro.client.internal.wire.MqttSend;

import java.util.Vector;

/**
 * The callback thread of a connection.
 */
public class CommsCallback implements Runnable
{
	private MqttClient client;
	private MqttCallback appCallback;
	private ClientComms comms;
	private ClientState clientState = null;

	/** Events in arrival order: MqttSend (arrived), Object[] {token, exception} (sent) */
	private Vector events = new Vector();
	private boolean running = false;
	private boolean quiescing = false;
	private Thread thread = null;

	public CommsCallback(MqttClient client, MqttCallback appCallback, ClientComms comms)
	{
		this.client = client;
		this.appCallback = appCallback;
		this.comms = comms;
	}

	void setClientState(ClientState clientState)
	{
		this.clientState = clientState;
	}

	void start(String name)
	{
		running = true;
		thread = new Thread(this, name);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Ends the thread once it has handed on what is queued (unless called from it).
	 */
	void stop()
	{
		synchronized (events)
		{
			running = false;
			events.notifyAll();
		}
		if (thread != null && thread != Thread.currentThread())
		{
			try
			{
				thread.join(5000);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	private void post(Object event)
	{
		synchronized (events)
		{
			events.addElement(event);
			events.notifyAll();
		}
	}

	public void deliveryComplete(MqttDeliveryToken token)
	{
		if (token != null)
		{
			post(new Object[] {token, null});
		}
	}

	public void deliveryFailed(MqttDeliveryToken token, MqttException exception)
	{
		if (token != null)
		{
			post(new Object[] {token, exception});
		}
	}

	/**
	 * Queues an arrived message for the application; while quiescing it is dropped and the server
	 * keeps it.
	 */
	public void messageArrived(MqttSend send)
	{
		if (!quiescing)
		{
			post(send);
		}
	}

	/**
	 * The topic or queue a consumer id stands for.
	 */
	public MqttDestination getDestination(short id)
	{
		return client.getConsumerDestination(id);
	}

	/**
	 * Takes no more arrived messages.
	 */
	public void quiesce()
	{
		quiescing = true;
	}

	/**
	 * Tells the application its connection was lost.
	 */
	void connectionLost(Throwable cause)
	{
		if (appCallback != null)
		{
			appCallback.connectionLost(cause);
		}
	}

	public void run()
	{
		while (true)
		{
			Object event;
			synchronized (events)
			{
				while (running && events.isEmpty())
				{
					try
					{
						events.wait();
					}
					catch (InterruptedException e)
					{
					}
				}
				if (events.isEmpty())
				{
					return;
				}
				event = events.remove(0);
			}
			if (event instanceof MqttSend)
			{
				handleArrived((MqttSend)event);
			}
			else if (appCallback != null)
			{
				Object[] sent = (Object[])event;
				try
				{
					if (sent[1] == null)
					{
						appCallback.deliveryComplete((MqttDeliveryToken)sent[0]);
					}
					else
					{
						appCallback.deliveryFailed((MqttDeliveryToken)sent[0], (MqttException)sent[1]);
					}
				}
				catch (Throwable t)
				{
					comms.shutdown(t, false);
				}
			}
		}
	}

	private void handleArrived(MqttSend send)
	{
		try
		{
			MqttMessage message = send.getMessage();
			MqttDestination destination;
			if (send.getDestinationName() != null)
			{
				destination = (send.getDestinationType() == 1) ? (MqttDestination)client.getQueue(send.getDestinationName())
						: (MqttDestination)client.getTopic(send.getDestinationName());
			}
			else
			{
				destination = client.getConsumerDestination(send.getResourceId());
			}
			if (send.getReplyToName() != null)
			{
				message.setAppReplyToDestination((send.getReplyToType() == 1) ? (MqttDestination)client.getQueue(send.getReplyToName())
						: (MqttDestination)client.getTopic(send.getReplyToName()));
			}
			if (appCallback != null)
			{
				appCallback.messageArrived(destination, message);
			}
			if (message.getQos() == 2)
			{
				clientState.deliveryComplete(send);
			}
			else
			{
				clientState.send(new MqttAck(send));
			}
		}
		catch (Throwable t)
		{
			comms.shutdown(t, false);
		}
	}
}
