package com.ibm.micro.admin;

/**
 * Represents a Local Listener.
 */
public interface MQTTLocalListener
	extends Listener {

	/**
	 * Returns the definition for this MQTT Local Listener.
	 * 
	 * @return MQTTLocalListenerDefinition
	 */
	MQTTLocalListenerDefinition getDefinition();

}
