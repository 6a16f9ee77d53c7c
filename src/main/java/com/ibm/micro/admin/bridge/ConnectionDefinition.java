package com.ibm.micro.admin.bridge;

/**
 * An API to configure and to set up a messaging connection endpoint.
 * 
 */
public interface ConnectionDefinition {
	
	/**
	 * Default value specifying that pipes are not local by default.
	 */
	public static final String DEFAULT_LOCAL = "false";

	/**
	 * Pipe is to connect to an MQTT broker.
	 */
	public static final String TYPE_MQTT = "MQTT";

	/**
	 * Pipe is to connect to an MQTT broker over SSL/TLS.
	 */
	public static final String TYPE_SECMQTT = "SECMQTT";
	
	/**
	 * Pipe is to connect to an IBM MQ queue manager using JMS.
	 */
	public static final String TYPE_MQJMS = "MQJMS";

	/**
	 * Pipe is to connect up to an IBM MQ queue manager using a JNDI.
	 */
	public static final String TYPE_JNDI = "JNDI";
	
	/**
	 * Return the name of the pipe requesting this connection.
	 */
	public String getName();
	
	/**
	 * Get the type of connection.
	 */
	public String getType();
}
