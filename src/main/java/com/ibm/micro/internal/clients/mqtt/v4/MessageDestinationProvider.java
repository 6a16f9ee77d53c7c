/*
 * The broker's view of a destination a v4 client names in a create or send: a topic or queue with
 * its selector, durable subscription name, QoS and no-local flag, read from the flow's
 * MQTTDestination. A consumer on a temporary topic sets the generated name back through setName.
 */
package com.ibm.micro.internal.clients.mqtt.v4;

import com.ibm.micro.spi.MessageDestination;
import com.ibm.mqttv4.types.internal.MQTTDestination;

/**
 * MessageDestination backed by the destination of a v4 flow
 *
 */
public class MessageDestinationProvider implements MessageDestination
{
	private MQTTDestination destination = null;

	public MessageDestinationProvider(MQTTDestination destination)
	{
		this.destination = destination;
	}

	public byte getDestinationType()
	{
		return destination.getDestinationType();
	}

	public String getName()
	{
		return destination.getName();
	}

	public void setName(String name)
	{
		destination.setName(name);
	}

	public String getMessageSelector()
	{
		return destination.getMessageSelector();
	}

	public String getDurableSubscription()
	{
		return destination.getDurableSubscription();
	}

	public byte getQoS()
	{
		return destination.getQoS();
	}

	public boolean isDurable()
	{
		return destination.isDurable();
	}

	public boolean isNoLocal()
	{
		return destination.isNoLocal();
	}
}
