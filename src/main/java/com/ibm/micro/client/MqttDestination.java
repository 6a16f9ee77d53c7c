/*
 * A named place a client sends messages to: a topic (published to every subscriber) or a queue
 * (taken by one listener). Got from MqttClient.getTopic or getQueue.
 */
package com.ibm.micro.client;

/**
 * A topic or queue of the server a client is connected to.
 */
public abstract class MqttDestination
{
	protected final String name;
	protected final MqttClient client;

	protected MqttDestination(String name, MqttClient client)
	{
		this.name = name;
		this.client = client;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Sends a message here at its QoS; the token completes when the server has taken it.
	 */
	public MqttDeliveryToken send(MqttMessage message) throws MqttException
	{
		return client.send(this, message);
	}

	public String toString()
	{
		return name;
	}
}
