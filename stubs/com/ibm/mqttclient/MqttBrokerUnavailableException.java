/*
 * Stand-in for com.ibm.mqttclient.MqttBrokerUnavailableException, part of an outside MQTT client library that
 * cannot be had.
 */
package com.ibm.mqttclient;

/**
 * The server refused the connection as unavailable.
 */
public class MqttBrokerUnavailableException extends MqttException {

	/**
	 * @param message what failed
	 * @param cause the underlying failure
	 */
	public MqttBrokerUnavailableException(String message, Throwable cause) {
		super(message, cause);
	}
}
