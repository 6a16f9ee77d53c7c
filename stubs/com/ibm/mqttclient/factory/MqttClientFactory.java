/*
 * Stand-in for com.ibm.mqttclient.factory.MqttClientFactory, part of an outside MQTT client
 * library that cannot be had: creates clients for "tcp://host:port" and "tls://host:port"
 * addresses. The clients hand on to Eclipse Paho and use the client module set in
 * v3.internal.factory.PredefinedProtocolStacks.
 */
package com.ibm.mqttclient.factory;

import com.ibm.mqttclient.MqttClient;
import com.ibm.mqttclient.v3.internal.PahoMqttClient;
import com.ibm.mqttclient.v3.internal.factory.PredefinedProtocolStacks;

/**
 * Creates MQTT clients.
 */
public class MqttClientFactory {

	/** The factory */
	public static final MqttClientFactory INSTANCE = new MqttClientFactory();

	/**
	 * Creates a client, not yet connected.
	 *
	 * @param clientId the MQTT client id
	 * @param address the server, "tcp://host:port" or "tls://host:port" (TLS through the
	 * JVM's default SSL socket factory)
	 * @param properties the connection settings, read now
	 * @return the client
	 * @throws MqttFactoryException if the address, client id or client module is not usable
	 */
	public MqttClient createMqttClient(String clientId, String address, MqttProperties properties) throws MqttFactoryException {
		String serverURI = address;
		if (address.startsWith("tls://")) {
			serverURI = "ssl://" + address.substring("tls://".length());
		}
		return new PahoMqttClient(clientId, serverURI, properties, null, PredefinedProtocolStacks.newClientModule());
	}
}
