package com.ibm.micro.admin;

/**
 * A MQTT Local Listener definiton is used to create an MQTT Local Listener.
 */
public interface MQTTLocalListenerDefinition extends ListenerDefinition {
	/**
	 * Returns the retry interval
	 * @return retry interval
	 */
	int getRetryInterval()
        throws AdminException;
	
	/**
	 * Sets the retry interval
	 * @param retryInterval retry interval of listener
	 */
	void setRetryInterval(int retryInterval);
}
