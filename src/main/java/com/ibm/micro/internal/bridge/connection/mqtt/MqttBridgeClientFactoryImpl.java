package com.ibm.micro.internal.bridge.connection.mqtt;

import com.ibm.micro.modules.spi.ModuleRegistry;
import com.ibm.mqttclient.MqttClient;
import com.ibm.mqttclient.MqttPersistence;
import com.ibm.mqttclient.factory.MqttFactoryException;
import com.ibm.mqttclient.factory.MqttProperties;
import com.ibm.mqttclient.v3.internal.MqttClientModule;

/**
 * Creates the MQTT clients of pipes, for "bridge_tcp://host:port" and "bridge_ssl://host:port"
 * addresses, with the client module registered in the module registry for
 * MqttBridgeClientModule.
 */
public class MqttBridgeClientFactoryImpl {

	public MqttBridgeClientFactoryImpl() {
	}

	/**
	 * @throws MqttFactoryException if the address is not one of the forms above or the client
	 * module cannot be made
	 */
	public MqttClient createMqttClient(String clientId, String uri, MqttProperties properties, MqttPersistence persistence)
			throws MqttFactoryException {
		String serverURI;
		if (uri.startsWith("bridge_tcp://")) {
			serverURI = "tcp://" + uri.substring("bridge_tcp://".length());
		} else if (uri.startsWith("bridge_ssl://")) {
			serverURI = "ssl://" + uri.substring("bridge_ssl://".length());
		} else {
			throw new MqttFactoryException("Unsupported address " + uri, null);
		}
		Class moduleClass = ModuleRegistry.INSTANCE.getModuleClass(MqttBridgeClientModule.class.getName());
		if (moduleClass == null) {
			moduleClass = MqttBridgeClientModule.class;
		}
		MqttClientModule module;
		try {
			module = (MqttClientModule) moduleClass.newInstance();
		} catch (Exception e) {
			throw new MqttFactoryException("Cannot create client module " + moduleClass.getName(), e);
		}
		return new MqttBridgeClientImpl(clientId, serverURI, properties, persistence, module);
	}
}
