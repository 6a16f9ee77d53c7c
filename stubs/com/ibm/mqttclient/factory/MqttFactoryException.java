/*
 * Stand-in for com.ibm.mqttclient.factory.MqttFactoryException, part of an outside MQTT client
 * library that cannot be had.
 */
package com.ibm.mqttclient.factory;

import com.ibm.mqttclient.MqttException;

/**
 * A client could not be created (bad address, client id or client module).
 */
public class MqttFactoryException extends MqttException {

	/**
	 * @param message what failed
	 * @param cause the underlying failure
	 */
	public MqttFactoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
