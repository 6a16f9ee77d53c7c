/*
 * Stand-in for com.ibm.mqttclient.MqttCallback, part of an outside MQTT client library that
 * cannot be had: what a client tells its application.
 */
package com.ibm.mqttclient;

import com.ibm.mqttclient.utils.MqttPayload;

/**
 * Receives the messages that arrive and the loss of the connection.
 */
public interface MqttCallback {

	/**
	 * A message has arrived from the server.
	 *
	 * @param topic the topic it was published on
	 * @param payload the message body
	 * @param qos its quality of service
	 * @param retained whether the server retained it
	 * @param msgId its message id (0 for QoS 0)
	 * @return true if the message is accepted and may be acknowledged; false refuses it,
	 * so a QoS 1 or 2 message is not acknowledged and the server delivers it again
	 */
	public boolean publishArrived(String topic, MqttPayload payload, byte qos, boolean retained, int msgId);

	/**
	 * The connection to the server was lost (not called for a disconnect asked for).
	 *
	 * @param cause why it was lost
	 */
	public void connectionLost(Throwable cause);
}
