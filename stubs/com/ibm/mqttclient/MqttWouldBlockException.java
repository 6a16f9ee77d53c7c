/*
 * Stand-in for com.ibm.mqttclient.MqttWouldBlockException, part of an outside MQTT client library that
 * cannot be had.
 */
package com.ibm.mqttclient;

/**
 * The client has as many messages in flight as it may have; try again later.
 */
public class MqttWouldBlockException extends MqttException {

	/**
	 * @param message what failed
	 * @param cause the underlying failure
	 */
	public MqttWouldBlockException(String message, Throwable cause) {
		super(message, cause);
	}
}
