/*
 * Stand-in for com.ibm.mqttclient.MqttNotConnectedException, part of an outside MQTT client library that
 * cannot be had.
 */
package com.ibm.mqttclient;

/**
 * The client is not connected, or could not reach the server.
 */
public class MqttNotConnectedException extends MqttException {

	/**
	 * @param message what failed
	 * @param cause the underlying failure
	 */
	public MqttNotConnectedException(String message, Throwable cause) {
		super(message, cause);
	}
}
