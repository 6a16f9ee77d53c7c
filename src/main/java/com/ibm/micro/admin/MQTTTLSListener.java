package com.ibm.micro.admin;

/**
 * Represents a TLS Listener.
 */
public interface MQTTTLSListener
	extends Listener {

	/**
	 * Returns the definition for this MQTT TLS Listener.
	 * 
	 * @return MQTTTLSListenerDefinition
	 */
	MQTTTLSListenerDefinition getDefinition();

}
