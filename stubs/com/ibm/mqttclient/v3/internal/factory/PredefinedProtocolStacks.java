/*
 * Stand-in for com.ibm.mqttclient.v3.internal.factory.PredefinedProtocolStacks, part of an outside
 * MQTT client library that cannot be had: holds the client module class that clients made by
 * factory.MqttClientFactory use (MqttClientModule unless set).
 */
package com.ibm.mqttclient.v3.internal.factory;

import com.ibm.mqttclient.factory.MqttFactoryException;
import com.ibm.mqttclient.v3.internal.MqttClientModule;

/**
 * The client module for the predefined (tcp, tls) stacks.
 */
public class PredefinedProtocolStacks {

	/** The client module class, an MqttClientModule or a subclass of it */
	private static Class clientModule = MqttClientModule.class;

	/**
	 * Sets the client module class that clients created from now on use.
	 *
	 * @param moduleClass an MqttClientModule subclass with a public no-argument constructor
	 */
	public static void setClientModule(Class moduleClass) {
		clientModule = moduleClass;
	}

	/**
	 * @return a new instance of the client module class
	 * @throws MqttFactoryException if the class cannot be instantiated as a client module
	 */
	public static MqttClientModule newClientModule() throws MqttFactoryException {
		try {
			return (MqttClientModule) clientModule.newInstance();
		} catch (Exception e) {
			throw new MqttFactoryException("Cannot create client module " + clientModule.getName(), e);
		}
	}
}
