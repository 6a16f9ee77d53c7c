/*
 * Stand-in for com.ibm.mqttclient.MqttException, part of an outside MQTT client library that
 * cannot be had.
 */
package com.ibm.mqttclient;

/**
 * A failure of an MQTT client operation.
 */
public class MqttException extends Exception {

	/**
	 * @param message what failed
	 * @param cause the underlying failure
	 */
	public MqttException(String message, Throwable cause) {
		super(message, cause);
	}
}
