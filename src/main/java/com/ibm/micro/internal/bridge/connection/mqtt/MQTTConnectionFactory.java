package com.ibm.micro.internal.bridge.connection.mqtt;

import com.ibm.micro.modules.spi.ModuleFactory;

/**
 * Registers the bridge's MQTT connector module in the module registry.
 */
public class MQTTConnectionFactory implements ModuleFactory {

	public MQTTConnectionFactory() {
	}

	/**
	 * @return the connector's class name
	 */
	public String getName() {
		return MqttBridgeModule.class.getName();
	}

	public String getType() {
		return TYPE;
	}

	public Class getModuleClass() {
		return MqttBridgeModule.class;
	}
}
