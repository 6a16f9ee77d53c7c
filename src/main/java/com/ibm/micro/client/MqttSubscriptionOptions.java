/*
 * How a client subscribes to a topic: the QoS it asks for and whether the subscription is
 * durable, that is kept by the server, collecting messages, while the client is away.
 */
package com.ibm.micro.client;

/**
 * Options of one topic subscription, for MqttClient.subscribe.
 */
public class MqttSubscriptionOptions
{
	private int qos = 1;
	private boolean durable = false;

	public MqttSubscriptionOptions()
	{
	}

	public int getQos()
	{
		return qos;
	}

	public void setQos(int qos)
	{
		if (qos < 0 || qos > 2)
		{
			throw new IllegalArgumentException("QoS " + qos);
		}
		this.qos = qos;
	}

	public boolean isDurable()
	{
		return durable;
	}

	public void setDurable(boolean durable)
	{
		this.durable = durable;
	}
}
