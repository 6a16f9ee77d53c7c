package com.ibm.micro.internal.bridge.config;

/**
 * Keys of the parameter table a pipe's connector is given (CLIENT_ID_KEY is also a key of the
 * pipe's connection preferences).
 */
public class BridgeProperties {

	/** the connector itself */
	public static final String CONNECTOR_INSTANCE = "ConnectorInstance";

	/** Vector of all the pipe's flows */
	public static final String FLOW_OBJECTS_KEY = "Flows";

	/** the pipe's name */
	public static final String PIPE_NAME_KEY = "PipeName";

	/** the connector's client message store */
	public static final String MQTT_PERSISTANCE = "MqttPersistence";

	/** the MQTT client id; " " asks the connector to make one from the broker and pipe names */
	public static final String CLIENT_ID_KEY = "clientId";
}
