/*
 * What an application gets back for a message it sends: a handle to wait on until the exchange
 * with the server is complete.
 */
package com.ibm.micro.client;

/**
 * Tracks the delivery of one message.
 */
public interface MqttDeliveryToken
{
	/**
	 * Blocks until the server has taken the message (at QoS 0: until it is written), and throws
	 * the failure if the server refused it or the connection ended first.
	 */
	public void waitForCompletion() throws MqttException;

	/**
	 * True once the exchange has ended, successfully or not.
	 */
	public boolean isComplete();
}
