package com.ibm.micro.admin;

/**
 * Represents a TCP Listener.
 */
public interface MQTTTCPListener
	extends Listener {

	/**
	 * Returns the definition for this MQTT TCP Listener.
	 * 
	 * @return MQTTTCPListenerDefinition
	 */
	MQTTTCPListenerDefinition getDefinition();

}
