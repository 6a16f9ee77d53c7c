/*
 * The application's side of a client: told of arriving messages, of the end of each send and of
 * a lost connection. The client calls it from its own callback thread, one call at a time.
 */
package com.ibm.micro.client;

/**
 * Receives the client's asynchronous events.
 */
public interface MqttCallback
{
	/**
	 * The connection ended without disconnect being called.
	 */
	public void connectionLost(Throwable cause);

	/**
	 * The server has taken a message this client sent.
	 */
	public void deliveryComplete(MqttDeliveryToken token);

	/**
	 * The server refused a message this client sent.
	 */
	public void deliveryFailed(MqttDeliveryToken token, MqttException exception);

	/**
	 * A message arrived on a topic this client subscribed to or a queue it listens on. When this
	 * returns the message counts as taken; when it throws, the client closes the connection and
	 * the server keeps the message for the next one.
	 */
	public void messageArrived(MqttDestination destination, MqttMessage message) throws Exception;
}
