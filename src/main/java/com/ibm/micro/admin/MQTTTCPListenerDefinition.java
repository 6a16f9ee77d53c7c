package com.ibm.micro.admin;

/**
 * A MQTT TCP Listener definiton is used to create an MQTT TCP Listener.
 */
public interface MQTTTCPListenerDefinition extends ListenerDefinition {
	/**
	 * Special network interface that binds the broker to all interfaces.
	 */
	public static final String ALL = "all";
	
	/**
	 * Returns the port
	 * @return port
	 */
	int getPort() throws AdminException;
	
	/**
	 * Sets the network interface
	 * @param networkInterface the network interface (or the special value {@link #ALL})
	 */
	void setNetworkInterface(String networkInterface);
	
	/**
	 * Returns the network interface or a special value.
	 * 
	 * @return network interface
	 */
	String getNetworkInterface() throws AdminException;
	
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
