/*
 * A topic of the server: what is sent to it is published to every subscriber.
 */
package com.ibm.micro.client;

/**
 * A topic; got from MqttClient.getTopic.
 */
public class MqttTopic extends MqttDestination
{
	protected MqttTopic(String name, MqttClient client)
	{
		super(name, client);
	}

	/**
	 * Publishes a message on this topic; the same as send.
	 */
	public MqttDeliveryToken publish(MqttMessage message) throws MqttException
	{
		return send(message);
	}
}
