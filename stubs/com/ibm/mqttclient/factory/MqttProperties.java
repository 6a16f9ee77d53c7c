/*
 * Stand-in for com.ibm.mqttclient.factory.MqttProperties, part of an outside MQTT client library
 * that cannot be had: the settings a client is created with. The client reads them when it is
 * created (v3.internal.PahoMqttClient) and turns them into Paho connect options.
 */
package com.ibm.mqttclient.factory;

import java.util.Hashtable;

/**
 * Connection settings, held by name: "cleanstart" (Boolean), "keepalivesecs" (Short),
 * "maxinflight" (Integer), "retrysecs" (Integer), "username" (String), "password" (char[]),
 * and any other property set by name.
 */
public class MqttProperties {

	/** The settings by name */
	private Hashtable properties = new Hashtable();

	/**
	 * Creates an empty set of settings: each unset one takes the client's default.
	 */
	public MqttProperties() {
	}

	/**
	 * Copies every setting into the given table, under its name.
	 *
	 * @param target the table to fill
	 */
	public void copyProperties(Hashtable target) {
		target.putAll(properties);
	}

	/**
	 * @param cleanStart true to have the server discard any earlier session of this client id
	 */
	public void setCleanStart(boolean cleanStart) {
		properties.put("cleanstart", Boolean.valueOf(cleanStart));
	}

	/**
	 * @param seconds the keep alive interval in seconds
	 */
	public void setKeepAliveInterval(short seconds) {
		properties.put("keepalivesecs", new Short(seconds));
	}

	/**
	 * @param maxInflight how many QoS 1 and 2 messages may await acknowledgement at once
	 */
	public void setMaxInflight(int maxInflight) {
		properties.put("maxinflight", new Integer(maxInflight));
	}

	/**
	 * Kept with the settings only: Paho sends unacknowledged QoS 1 and 2 messages again when
	 * it reconnects and has no timed resend within a connection.
	 *
	 * @param seconds the interval for retrying unacknowledged messages
	 */
	public void setRetryInterval(int seconds) {
		properties.put("retrysecs", new Integer(seconds));
	}

	/**
	 * @param userName the user name sent on connect
	 */
	public void setUserName(String userName) {
		properties.put("username", userName);
	}

	/**
	 * @param password the password sent on connect with the user name
	 */
	public void setPassword(char[] password) {
		properties.put("password", password);
	}

	/**
	 * Sets a setting by name. The client reads only the settings named in the class comment;
	 * others (such as "DISPATCHER" or "SocketFactoryFactory") are kept for the caller's own
	 * client factory.
	 *
	 * @param name its name
	 * @param value its value
	 */
	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}
}
