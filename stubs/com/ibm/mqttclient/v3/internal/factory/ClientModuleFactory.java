/*
 * Stand-in for com.ibm.mqttclient.v3.internal.factory.ClientModuleFactory, part of an outside MQTT
 * client library that cannot be had: a module factory naming a client module class, for the
 * broker's module registry.
 */
package com.ibm.mqttclient.v3.internal.factory;

/**
 * A module factory for a client module class.
 */
public class ClientModuleFactory implements com.ibm.micro.modules.spi.ModuleFactory {

	/** The client module class */
	private Class moduleClass;

	/**
	 * @param moduleClass the client module class (an MqttClientModule subclass)
	 */
	public ClientModuleFactory(Class moduleClass) {
		this.moduleClass = moduleClass;
	}

	/**
	 * @return the name the module is known by: its class name
	 */
	public String getName() {
		return moduleClass.getName();
	}

	/**
	 * @return the registry type of module factories
	 */
	public String getType() {
		return TYPE;
	}

	/**
	 * @return the client module class
	 */
	public Class getModuleClass() {
		return moduleClass;
	}
}
