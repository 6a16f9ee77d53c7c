/*
 * Stand-in for com.ibm.mqttclient.MqttPersistenceException, part of an outside MQTT client library that
 * cannot be had.
 */
package com.ibm.mqttclient;

/**
 * The client's message store failed.
 */
public class MqttPersistenceException extends MqttException {

	/**
	 * @param message what failed
	 * @param cause the underlying failure
	 */
	public MqttPersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
