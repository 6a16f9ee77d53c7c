/*
 * A queue of the server: what is sent to it waits there until one listener takes it. A client
 * takes messages from a queue by listening on it; they arrive through MqttCallback.messageArrived.
 */
package com.ibm.micro.client;

/**
 * A queue; got from MqttClient.getQueue.
 */
public class MqttQueue extends MqttDestination
{
	protected MqttQueue(String name, MqttClient client)
	{
		super(name, client);
	}

	/**
	 * Starts taking messages from this queue, asking for the given QoS. A message of QoS 1 or 2
	 * leaves the queue only once the callback has taken it.
	 */
	public void startListening(int qos) throws MqttException
	{
		client.startListening(this, qos);
	}

	/**
	 * Stops taking messages from this queue.
	 */
	public void stopListening() throws MqttException
	{
		client.stopListening(this);
	}
}
