/*
 * Builds a Paho-based MQTT client around the given client module. MqttBridgeClientFactoryImpl
 * supplies that module after rewriting a bridge_tcp or bridge_ssl address to tcp or ssl.
 */
package com.ibm.micro.internal.bridge.connection.mqtt;

import com.ibm.mqttclient.MqttPersistence;
import com.ibm.mqttclient.factory.MqttFactoryException;
import com.ibm.mqttclient.factory.MqttProperties;
import com.ibm.mqttclient.v3.internal.MqttClientModule;
import com.ibm.mqttclient.v3.internal.PahoMqttClient;

/**
 * The MQTT client of a pipe, with the bridge's client module.
 */
public class MqttBridgeClientImpl extends PahoMqttClient {

	public MqttBridgeClientImpl(String clientId, String serverURI, MqttProperties properties,
			MqttPersistence persistence, MqttClientModule module) throws MqttFactoryException {
		super(clientId, serverURI, properties, persistence, module);
	}
}
